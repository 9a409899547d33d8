/*
 * Eagerly built singleton that logs NGTP-tagged debug lines, once at class initialization and
 * again on each Log call.
 */
package kr.co.elvotra.ngtp;

import android.util.Log;

public class LogTest {
    private static LogTest instance = new LogTest();

    private LogTest() {
        Log.d("NGTP", "LogTest constructor!");
    }

    public static LogTest getInstance() {
        return instance;
    }

    public String Log()
    {
        Log.d("NGTP", "log test!");

        // Returns a fixed string, independent of whether logging succeeded.
        return "call log ret";
    }

}
