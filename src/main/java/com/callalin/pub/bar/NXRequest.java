package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of a service API: its URL, method, JSON body and the handler of its answer.
 */
class NXRequest<T extends NXRequest.Body> {
    private final String url;
    private final NXNetwork.Methods method;
    private final T body;
    private final NXNetwork.CompleteHandler completeHandler;

    /**
     * A request body, made into JSON when the request is sent.
     */
    interface Body {
        JSONObject toJson(Context context);
    }

    /**
     * The version check's body: which app, build and market ask.
     */
    static class PatchCheckVersionBody implements Body {
        @Override
        public JSONObject toJson(Context context) {
            JSONObject json = new JSONObject();
            try {
                String appId = NXPatcher.getConfig().getAppId();
                json.put("app_id", appId == null ? NXSystemInfo.getAppId(context) : appId);
                json.put("build_number", NXSystemInfo.getBuildNumber(context));
                json.put("market", NXSystemInfo.getMarket(context));
                json.put("os", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    NXRequest(Context context, NXService service, String api, NXNetwork.Methods method, T body, NXNetwork.CompleteHandler completeHandler) {
        this.url = service.getBaseUrl(context) + api;
        this.method = method;
        this.body = body;
        this.completeHandler = completeHandler;
    }

    void execute(Context context) {
        NXNetwork.sendRequest(context, this);
    }

    String getUrl() {
        return url;
    }

    NXNetwork.Methods getMethod() {
        return method;
    }

    JSONObject getBody(Context context) {
        return body == null ? null : body.toJson(context);
    }

    NXNetwork.CompleteHandler getCompleteHandler() {
        return completeHandler;
    }
}
