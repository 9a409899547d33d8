package com.callalin.core.toylog;

import android.util.Log;

/**
 * The platform's logger: every message goes to logcat under one tag. dd adds the calling class and
 * method, for detailed debug lines.
 */
public class ToyLog {
    public static final String TAG = "ToyLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void dd(String msg) {
        Log.d(TAG, "[" + getCaller() + "] " + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /** An integration-test line: the code's name, then the message. */
    public static void it(com.callalin.core.toylog.constant.NXToyIntegrationTestCode code, String msg) {
        Log.i(TAG, "[IT:" + code.name() + "] " + msg);
    }

    private static String getCaller() {
        // [0] is getStackTrace, [1] getCaller, [2] dd, [3] the caller of dd.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack.length < 4) {
            return "";
        }
        return stack[3].getClassName() + "." + stack[3].getMethodName();
    }
}
