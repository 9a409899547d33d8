/*
 * Sends HTTP requests through a Volley queue from one background HandlerThread and hands each
 * result to a callback as an NXResponse. Both sendRequest overloads post a task to that thread,
 * which calls syncSendRequest. Requests to the report URL are queued and return null at once,
 * while any other request blocks the thread until Volley answers, so those requests run one after
 * another. Failures are turned into a JSON object with an "error" entry instead of being thrown,
 * and the queue and handler are static and created lazily on first use.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class NXNetwork {
    /**
     * Used for every request. With Volley's DefaultRetryPolicy each retry raises the timeout by
     * the multiplier, so the attempts wait 30000, 75000 and 187500 ms.
     */
    public static final int TIME_OUT_MILLISECONDS = 30 * 1000;
    public static final int MAX_RETRIES_COUNT = 2;
    public static final float BACKOFF_MULTIPLIER = 1.5f;
    /**
     * Keys of the JSON object that executeRequest builds on failure: "status" holds the HTTP code
     * and "error" holds an object with an optional "code" and a "message".
     */
    private static final String NXNetworkKeyStatus = "status";
    private static final String NXNetworkKeyErrorBody = "error";
    private static final String NXNetworkKeyErrorBodyCode = "code";
    private static final String NXNetworkKeyErrorBodyMessage = "message";
    private static Handler _netHandler;
    private static String REPORT_API_URL = "https://report.service.example";
    /**
     * Only syncSendRequest asks for the queue, and it runs solely inside tasks posted to the
     * handler thread, so the lazy creation in getVolleyQueue happens on that one thread.
     */
    private static RequestQueue _queue;

    interface CompleteHandler {
        void onResult(NXResponse response);
    }

    enum Methods {
        GET,
        POST,
        PUT,
        DELETE
    }

    static void sendRequest(final Context context, final NXRequest request) {
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = syncSendRequest(context, request.getMethod(), request.getUrl(), request.getBody(context));
                if (request.getCompleteHandler() != null) {
                    request.getCompleteHandler().onResult(new NXResponse(context, json));
                }
            }
        });
    }

    private static JSONObject syncSendRequest(final Context context, Methods method, final String url, final JSONObject body) {
        NXLog.d(new StringBuilder("Request : ").append(url).append(body == null ? "" : body.toString()).toString());

        // Report requests are queued without waiting for the response
        if (TextUtils.equals(REPORT_API_URL, url)) {

            // Fire-and-forget branch. The body is sent as raw JSON text, or as an empty byte array
            // when null, and the listeners only log, so the caller receives null rather than a
            // response object.
            StringRequest request = new StringRequest(toVolleyMethod(method), url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            NXLog.d("Response : " + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        NXLog.d("Response : " + error.getLocalizedMessage());
                    }
                }
            }) {

                @Override
                public byte[] getBody() throws AuthFailureError {
                    return (body == null ? "" : body.toString()).getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(
                    TIME_OUT_MILLISECONDS,
                    MAX_RETRIES_COUNT,
                    BACKOFF_MULTIPLIER));

            request.setShouldCache(false);

            getVolleyQueue(context).add(request);

            return null;
        } else {
            // The RequestFuture is both the success and the error listener. This lets
            // executeRequest block on it and read either the response or the VolleyError wrapped
            // in an ExecutionException.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(toVolleyMethod(method), url, body, future, future);
            request.setRetryPolicy(new DefaultRetryPolicy(
                    TIME_OUT_MILLISECONDS,
                    MAX_RETRIES_COUNT,
                    BACKOFF_MULTIPLIER));
            request.setShouldCache(false);

            getVolleyQueue(context).add(request);

            JSONObject json = executeRequest(context, future);
            NXLog.d("Response : " + json.toString());

            return json;
        }
    }

    private static JSONObject executeRequest(final Context context, RequestFuture<JSONObject> futureTask) {
        JSONObject json;
        try {
            // Waits TIME_OUT_MILLISECONDS plus 120000 ms, 150000 ms in all, before giving up with
            // a TimeoutException.
            json = futureTask.get(TIME_OUT_MILLISECONDS + 120 * 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            json = new JSONObject();
            if (e instanceof TimeoutException) {
                NXPatcher.Error error = NXPatcher.Error.timedOut();
                putError(json, error.getCode(), error.getMessage());
            } else {
                // Volley failures arrive here as the cause of an ExecutionException. A
                // NoConnectionError maps to the connection error, and any other VolleyError is
                // judged by its HTTP status.
                if (e.getCause() instanceof VolleyError) {
                    if (e.getCause() instanceof NoConnectionError) {
                        NXPatcher.Error error = NXPatcher.Error.connectionError();
                        putError(json, error.getCode(), error.getMessage());
                    } else {
                        NetworkResponse nre = ((VolleyError) e.getCause()).networkResponse;// 통신 실패시 에러메시지 + ResponseCode를 포함하는 데이터
                        if (nre != null) {
                            try {
                                // For 400, 401 and 403 the status is stored first and then the
                                // server body is parsed. For example, a 403 with body
                                // {"error":{"code":7,"message":"denied"}} yields
                                // {"status":403,"error":{"code":7,"message":"denied"}}. If the
                                // body is not JSON, the catch below adds an unexpected-response
                                // error while "status" stays in place.
                                if (nre.statusCode == HttpURLConnection.HTTP_BAD_REQUEST ||
                                        nre.statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                                        nre.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    json.put(NXNetworkKeyStatus, nre.statusCode);
                                    String responseBody = new String(nre.data, "UTF-8");

                                    JSONObject object = new JSONObject(responseBody);
                                    if (object.has(NXNetworkKeyErrorBody)) {
                                        json.put(NXNetworkKeyErrorBody, object.getJSONObject(NXNetworkKeyErrorBody));
                                    } else {
                                        // The body parsed but has no "error" object, so a
                                        // serverFailed error built from the status text, such as
                                        // "401", is used instead.
                                        NXPatcher.Error error = NXPatcher.Error.serverFailed(Integer.toString(nre.statusCode));
                                        putError(json, error.getCode(), error.getMessage());
                                    }
                                } else if (nre.statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && nre.statusCode < 600) {
                                    NXPatcher.Error error = NXPatcher.Error.serverFailed(Integer.toString(nre.statusCode));
                                    putError(json, error.getCode(), error.getMessage());
                                } else {
                                    handleUnexpectedError(context, json, e);
                                }
                            } catch (JSONException | UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                                handleUnexpectedError(context, json, ex);
                            }
                        } else {
                            handleUnexpectedError(context, json, e);
                        }
                    }
                } else {
                    handleUnexpectedError(context, json, e);
                }
            }
        } catch (Exception e) {
            json = new JSONObject();
            handleUnexpectedError(context, json, e);
        }

        return json;
    }

    static void sendRequest(final Context context,
                            final Methods method,
                            final String url,
                            final JSONObject body,
                            final CompleteHandler handler) {
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                // With no handler the request still runs, and for a non-report URL the thread
                // still blocks until it ends.
                if (handler != null) {
                    JSONObject json = syncSendRequest(context, method, url, body);
                    handler.onResult(new NXResponse(context, json));
                } else {
                    syncSendRequest(context, method, url, body);
                }
            }
        });
    }

    /**
     * A code of zero or less is left out, so putError(json, 0, "x") sets "error" to
     * {"message":"x"}. Any existing "error" entry is replaced.
     */
    private static void putError(JSONObject json, int code, String message) {
        try {
            JSONObject error = new JSONObject();
            if (code > 0) {
                error.put(NXNetworkKeyErrorBodyCode, code);
            }
            error.put(NXNetworkKeyErrorBodyMessage, message);
            json.put(NXNetworkKeyErrorBody, error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides filling the error entry, this sends the exception message and stack trace through
     * NXReport.
     */
    private static void handleUnexpectedError(Context context, JSONObject json, Exception e) {
        NXPatcher.Error error = NXPatcher.Error.unexpectedNetworkResponse();
        putError(json, error.getCode(), error.getMessage());
        NXReport.getInstance().reportError(e.getLocalizedMessage(), NXFileManager.getStackTrace(e));
    }

    private static int toVolleyMethod(Methods method) {
        // GET needs no case because it is the starting value. A null method throws
        // NullPointerException at the switch.
        int volleyMethod = Request.Method.GET;
        switch (method) {
            case POST:
                volleyMethod = Request.Method.POST;
                break;
            case PUT:
                volleyMethod = Request.Method.PUT;
                break;
            case DELETE:
                volleyMethod = Request.Method.DELETE;
                break;
        }

        return volleyMethod;
    }

    private static RequestQueue getVolleyQueue(Context context) {
        if (_queue == null) {
            _queue = Volley.newRequestQueue(context);
        }

        return _queue;
    }

    private static Handler getHandler(final Context context) {
        // Created on the first call and reused afterwards. The provider update is posted before
        // the caller's own task, and the looper runs tasks in order, so it finishes before the
        // first request is sent. The context from that first call is the one the update uses.
        if (_netHandler == null) {
            HandlerThread thread = new HandlerThread("com.callalin.pub.bar.network");
            thread.start();
            _netHandler = new Handler(thread.getLooper());
            _netHandler.post(new Runnable() {
                @Override
                public void run() {
                    NXNetwork.updateProvider(context);
                }
            });
        }

        return _netHandler;
    }

    static String convertIp(String host) {
        if (TextUtils.isEmpty(host)) {
            return host;
        }

        if (host.contains("://")) {
            host = host.substring(host.lastIndexOf("://") + 3);
        }

        if (host.contains("/")) {
            host = host.substring(0, host.indexOf("/"));
        }

        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            if (inetAddress != null) {
                return inetAddress.getHostAddress();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return "0.0.0.0";  // error
    }

    /**
     * Asks Google Play services to install or update the security provider. Both failures are only
     * printed, so requests go ahead with the existing provider.
     */
    private static void updateProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
}
