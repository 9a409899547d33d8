package com.belmeno.mgpa.util;

import android.util.Log;

/**
 * The SDK's log, to android.util.Log: tagged messages, or printf-style messages under the SDK's
 * own tag.
 */
public final class Logger {
    private static final String TAG = "MGPA";

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
