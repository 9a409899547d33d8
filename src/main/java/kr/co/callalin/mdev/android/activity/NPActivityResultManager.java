package kr.co.callalin.mdev.android.activity;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the host activity's results (NPAccount.onActivityResult) to the SDK part that started the
 * activity: one callback per request code, the last registered one winning.
 */
public class NPActivityResultManager {

    /** Hears the result of an activity started for a result. */
    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static NPActivityResultManager instance;

    private final Map<Integer, ActivityResultCallback> callbacks = new HashMap<>();

    public static synchronized NPActivityResultManager getInstance() {
        if (instance == null) {
            instance = new NPActivityResultManager();
        }
        return instance;
    }

    public synchronized void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /** Gives the result to the callback of its request code; false when none is registered. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(requestCode, resultCode, data);
        return true;
    }
}
