/*
 * Runs the check's network call on a worker thread and returns the outcome through a main-looper
 * Handler. Only that posted runnable dismisses the dialog and calls back. Success is decided by a
 * non-null token alone. Any server error, unreadable body or exception ends in the failure
 * callback, with a default error code.
 */
package com.callalin.platform.ui.auth.turnstile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.auth.AuthErrorCode;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.util.NUILocaleManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The Turnstile human check: shows a checking dialog while the page server's check
 * (PAGE/turnstile) runs, then hands its token to the success callback, or its error code and
 * detail to the failure callback, on the main thread.
 */
public class NUITurnstile {

    /**
     * Called on the main thread, after the checking dialog is dismissed.
     */
    public interface SuccessCallback {
        void onSuccess(String cfToken);
    }

    /**
     * Called on the main thread. errorCode is the server's, or NeedTurnstileVerification when none
     * was read.
     */
    public interface FailureCallback {
        void onFailure(int errorCode, String errorDetail);
    }

    public void showTurnstileDialog(Activity activity, SuccessCallback successCallback, FailureCallback failureCallback) {
        // Not cancelable, so the user cannot close the dialog while the check runs; the posted
        // result is what dismisses it.
        Dialog dialog = new Dialog(activity);
        TextView text = new TextView(activity);
        text.setPadding(48, 48, 48, 48);
        text.setText(NUILocaleManager.Companion.getString(activity, R.string.npres_turnstile_title));
        dialog.setContentView(text);
        dialog.setCancelable(false);
        dialog.show();

        String url = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page) + "/turnstile";
        // The worker posts its result here so the dialog and callbacks are touched only on the UI
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        // Android forbids network calls on the main thread, hence the plain worker thread.
        new Thread(() -> {
            int errorCode = AuthErrorCode.NeedTurnstileVerification.value;
            String detail;
            String token = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Statuses below 400 read the body; others read the error stream, which may be
                // null, hence the null test in the loop.
                try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while (in != null && (n = in.read(chunk)) > 0) {
                        out.write(chunk, 0, n);
                    }
                    // An empty body, as when the stream is null, makes the JSONObject constructor
                    // throw JSONException. The catch then reports a failure.
                    JSONObject answer = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    // The token is taken only when success is true; a missing token field throws
                    // here and ends in the catch.
                    if (answer.optBoolean("success")) {
                        token = answer.getString("token");
                    }
                    // Read even on success, but ignored then because the token alone decides the
                    // outcome.
                    errorCode = answer.optInt("errorCode", errorCode);
                    detail = answer.optString("errorDetail", "turnstile check failed");
                }
            } catch (Exception e) {
                // errorCode keeps its default here. Example: a refused connection yields the
                // default code and "turnstile check failed: " plus the exception text.
                detail = "turnstile check failed: " + e;
            }
            // Copies into final locals so the main-thread lambda can capture them.
            final String cfToken = token;
            final int code = errorCode;
            final String errorDetail = detail;
            main.post(() -> {
                // The dialog is dismissed before the callback, so a callback may open the next
                // screen.
                dialog.dismiss();
                if (cfToken != null) {
                    successCallback.onSuccess(cfToken);
                } else {
                    failureCallback.onFailure(code, errorDetail);
                }
            });
        }).start();
    }
}
