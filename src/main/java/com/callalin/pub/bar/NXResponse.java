package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

/**
 * An answer as NXNetwork hands it on: the body on success; on failure an "error" object (code,
 * message) and, for 400, 401 and 403, the HTTP "status".
 */
class NXResponse {
    private final JSONObject data;
    private final Error error;
    private final int status;

    /**
     * A server or SDK error code with its message.
     */
    static class Error {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        int getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }
    }

    NXResponse(Context context, JSONObject json) {
        JSONObject errorJson = json == null ? null : json.optJSONObject("error");
        if (errorJson != null) {
            error = new Error(errorJson.optInt("code", 0), errorJson.optString("message", ""));
            data = null;
        } else {
            error = null;
            data = json;
        }
        status = json == null ? 0 : json.optInt("status", 0);
    }

    JSONObject getData() {
        return data;
    }

    Error getError() {
        return error;
    }

    int getStatus() {
        return status;
    }
}
