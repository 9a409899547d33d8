package com.callalin.core.requestpostman;

import android.os.Handler;
import android.os.Looper;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the platform's servers over HTTP, one worker thread, and hands each result to
 * its listener on the main thread. The result is always an instance of the request's result class:
 * a failed connection or an unreadable answer gives NETWORK_ERROR / INVALID_RESPONSE in it.
 */
public class NXToyRequestPostman {

    private static final int TIMEOUT_MS = 15000;
    private static NXToyRequestPostman instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized NXToyRequestPostman getInstance() {
        if (instance == null) {
            instance = new NXToyRequestPostman();
        }
        return instance;
    }

    public void postRequest(final NXToyRequest request, final NXToyRequestListener listener) {
        final String url = NXPApplicationConfigManager.getInstance().getServerURL(request.getServerType()) + request.getPath();
        final String body = request.getBodyString();
        executor.execute(() -> {
            NXToyResult result = send(request, url, body);
            result.requestTag = request.getRequestTag();
            if (listener != null) {
                mainHandler.post(() -> listener.onComplete(result));
            }
        });
    }

    private NXToyResult send(NXToyRequest request, String url, String body) {
        String answer;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            answer = in == null ? "" : read(in);
            conn.disconnect();
        } catch (Exception e) {
            ToyLog.e("request " + url + " failed: " + e);
            return failure(request, NXToyErrorCode.NETWORK_ERROR, e.toString());
        }
        try {
            NXToyResult result = NXJsonUtil.fromObject(answer, request.getResultClass());
            if (result != null) {
                return result;
            }
        } catch (RuntimeException e) {
            ToyLog.e("unreadable answer from " + url + ": " + e);
        }
        return failure(request, NXToyErrorCode.INVALID_RESPONSE, answer);
    }

    private static NXToyResult failure(NXToyRequest request, NXToyErrorCode code, String detail) {
        NXToyResult result;
        try {
            result = request.getResultClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            result = new NXToyResult();
        }
        result.errorCode = code.getCode();
        result.errorText = code.name();
        result.errorDetail = detail;
        return result;
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
