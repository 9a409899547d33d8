package com.belmeno.mgpa.core;

import android.os.Handler;
import android.os.Looper;

import com.belmeno.mgpa.callback.CallbackRunnable;
import com.belmeno.mgpa.constant.CallbackKey;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Sends the SDK's reports to the game: each one goes as JSON through the game's callback, run on
 * the main thread.
 */
public final class EventReporter {

    private EventReporter() {
    }

    public static void reportThreadAffinity(Map<String, String> extra) {
        String json = new Gson().toJson(extra);
        new Handler(Looper.getMainLooper()).post(new CallbackRunnable(CallbackKey.APP_DATEFORWARD, json));
    }
}
