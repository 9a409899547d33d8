/*
 * Installs itself as the process-wide default uncaught exception handler, reports a crash through
 * NeoCrashPlugin, then hands the exception to the handler that was installed before. Init must run
 * for this to take effect and to capture that previous handler. A static flag lets only the first
 * uncaught exception be processed; later ones return at once, including any thrown while
 * reporting. makeStackTrace renders the thread name, the exception and its cause chain in the
 * familiar printStackTrace layout, using countDuplicates to shorten frames shared with the
 * enclosing trace.
 */
package com.callalin.neocrash.android;

import android.app.ApplicationErrorReport;
import android.content.Context;

public class NeoCrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so the guard spans every instance. It is set before any reporting work, so a second
     * exception thrown during reporting cannot re-enter.
     */
    private static boolean IsCrashing;
    private static final String LineFeedString = System.lineSeparator();

    private Thread.UncaughtExceptionHandler DefaultExceptionHandler = null;

    public NeoCrashExceptionHandler() {
        // Resets the static guard, so constructing a new instance re-arms crash handling for the
        // whole process.
        IsCrashing = false;
    }

    public void Init(Context context) {
        // Captured before installing this one so the crash can still be passed on afterwards.
        DefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (DefaultExceptionHandler == null) {
            NeoCrashPlugin.DevLog("OnInit() ::: Default Handler Class => NULL");
        } else {
            NeoCrashPlugin.DevLog("OnInit() ::: Default Handler Class => " + DefaultExceptionHandler.getClass().getName());
        }

        Thread.setDefaultUncaughtExceptionHandler(this);
        NeoCrashPlugin.LogI(NeoCrashExceptionHandler.class.getSimpleName() + " has initialized!");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Later exceptions are neither reported nor passed to the previous handler.
        if (IsCrashing) {
            return;
        }

        IsCrashing = true;

        // Without the native plugin, the crash is not reported, only passed to the previous
        // handler.
        if (!NeoCrashPlugin.HasNativePluginLoaded) {
            callDefaultUncaughtExceptionHandler(t, e);
            return;
        }

        NeoCrashPlugin.DevLog("uncaughtException CALLED!");

        try {
            // CrashInfo is used only to pull out fields for the debug log; the reported text is
            // built by makeStackTrace.
            ApplicationErrorReport.CrashInfo crashInfo = new ApplicationErrorReport.CrashInfo(e);
            NeoCrashPlugin.DevLog("uncaughtException #ExceptionMessage:  " + crashInfo.exceptionMessage);
            NeoCrashPlugin.DevLog("uncaughtException #exceptionClassName: " + crashInfo.exceptionClassName);
            NeoCrashPlugin.DevLog("uncaughtException #throwFileName:  " + crashInfo.throwFileName);
            NeoCrashPlugin.DevLog("uncaughtException #throwClassName:  " + crashInfo.throwClassName);
            NeoCrashPlugin.DevLog("uncaughtException #throwMethodName:  " + crashInfo.throwMethodName);
            NeoCrashPlugin.DevLog("uncaughtException #throwLineNumber:  " + crashInfo.throwLineNumber);
            NeoCrashPlugin.DevLog("uncaughtException #stackTrace:  " + crashInfo.stackTrace);

            NeoCrashPlugin.OnApplicationCrashed(e.getClass().getName(), makeStackTrace(t, e));
            NeoCrashPlugin.DevLog("uncaughtException CALLED Done: " + e.toString());
        } catch (Throwable error) {
            NeoCrashPlugin.LogE("uncaughtException error: " + error);
        }

        // Outside the try, so the previous handler runs even if reporting threw.
        callDefaultUncaughtExceptionHandler(t, e);
    }

    private static String makeStackTrace(Thread t, Throwable e) {
        StringBuilder result = new StringBuilder();
        // Get thread name
        result.append("FATAL EXCEPTION: ")
                .append(t.getName())
                .append(LineFeedString);
        // Add throwable
        result.append(e.toString())
                .append(LineFeedString);

        // Get stack trace.
        StackTraceElement[] trace = e.getStackTrace();
        for (StackTraceElement traceElement : trace) {
            result.append("    at ")
                    .append(traceElement)
                    .append(LineFeedString);
        }

        // Get cause stack trace
        Throwable cause = e.getCause();
        while (cause != null) {
            result.append("Caused by: ")
                    .append(cause.toString())
                    .append(LineFeedString);
            StackTraceElement[] causeTrace = cause.getStackTrace();
            // Frames shared with the enclosing trace are printed once, then summarized below as a
            // count.
            int duplicates = countDuplicates(causeTrace, trace);
            for (int i = 0; i < causeTrace.length - duplicates; i++)
                result.append("    at ")
                        .append(causeTrace[i].toString())
                        .append(LineFeedString);
            if (duplicates > 0)
                result.append("    ... ")
                        .append(duplicates)
                        .append(" more");
            // The next cause is compared against this cause's trace, not against the top-level
            // one.
            trace = causeTrace;
            cause = cause.getCause();
        }
        return result.toString();
    }

    private static int countDuplicates(StackTraceElement[] causedTrace, StackTraceElement[] wrapperTrace) {
        int duplicates = 0;
        // Walks both arrays from their last frame toward the first, counting equal frames until
        // the first difference. For example, cause [c0, m1, m2] and wrapper [w0, w1, m1, m2] match
        // on m2 and m1, then c0 differs from w1 and the loop stops, returning 2.
        int wrapperIndex = wrapperTrace.length;
        int causedIndex = causedTrace.length;
        for (; --causedIndex >= 0 && --wrapperIndex >= 0; ) {
            StackTraceElement causedStack = causedTrace[causedIndex];
            StackTraceElement wrapperStack = wrapperTrace[wrapperIndex];
            if (wrapperStack.equals(causedStack)) {
                duplicates++;
            } else {
                break;
            }
        }
        return duplicates;
    }

    private void callDefaultUncaughtExceptionHandler(Thread t, Throwable e) {
        if (DefaultExceptionHandler != null) {
            DefaultExceptionHandler.uncaughtException(t, e);
        } else {
            // None was set: what the runtime does without one.
            e.printStackTrace();
        }
        NeoCrashPlugin.DevLog("#Done: callDefaultUncaughtExceptionHandler!");
    }
}
