/*
 * Catches uncaught Java exceptions for the whole process. Init saves the current default handler
 * and installs this one. On a crash it logs the exception's details and passes the class name and
 * a JVM-style trace text to NeoCrashPlugin.OnApplicationCrashed. It then hands the exception to
 * the saved handler. A static flag makes every later crash return at once.
 */
package com.callalin.mdnf;

import android.app.ApplicationErrorReport;
import android.content.Context;

// 처리되지 않은 JAVA 예외 처리용 핸들러 객체
public class NeoCrashExceptionHandler implements Thread.UncaughtExceptionHandler
{

    /**
     * The handler that was installed before Init, or null if there was none, in which case the
     * stack trace is printed instead.
     */
    private Thread.UncaughtExceptionHandler DefaultExceptionHandler = null;
    /**
     * Static, so every instance shares it, and each constructor call resets it to false.
     */
    private static boolean IsCrashing;
    private static final String LineFeedString = System.lineSeparator();


    public NeoCrashExceptionHandler()
    {
        IsCrashing = false;
    }

    public void Init(Context InContext)
    {
        // If Init is called a second time, this handler is saved as its own default, so the final
        // handoff comes back here and returns at once because IsCrashing is set.
        DefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        if(DefaultExceptionHandler == null)
        {
            NeoCrashPlugin.DevLog("OnInit() ::: Default Handler Class => NULL");
        }
        else
        {
            NeoCrashPlugin.DevLog("OnInit() ::: Default Handler Class => " + DefaultExceptionHandler.getClass().getName());
        }

        Thread.setDefaultUncaughtExceptionHandler(this);
        NeoCrashPlugin.LogI("NeoCrashExceptionHandler has initialized!");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // After the first exception, any later call, from any thread, returns here without
        // reporting and without calling the default handler.
        if (IsCrashing)
        {
            return;
        }
        IsCrashing = true;

        if(!NeoCrashPlugin.HasNativePluginLoaded)
        {
            // Without the native plugin, the exception is not reported, only passed to the saved
            // default handler.
            callDefaultUncaughtExceptionHandler(t, e);
            return;
        }

        NeoCrashPlugin.DevLog("uncaughtException CALLED!");

        try
        {
            // CrashInfo pulls the message, throwing class, file, method and line from the
            // Throwable; these fields are only logged.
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
        }
        catch (final Throwable InError)
        {
            NeoCrashPlugin.LogE("uncaughtException error: " + InError);
        }

        // Also when reporting threw.
        callDefaultUncaughtExceptionHandler(t, e);
    }

    // 백트레이스 문자열 생성
    private static String makeStackTrace(Thread InThread, Throwable InThrowable)
    {
        // The text follows the JVM layout: a header with the thread name, the exception line and
        // its frames, then one "Caused by:" block for each cause.
        StringBuilder SB = new StringBuilder();
        SB.append("FATAL EXCEPTION: " + InThread.getName() + LineFeedString);
        SB.append(InThrowable.toString() + LineFeedString);

        Throwable current = InThrowable;

        StackTraceElement[] TraceElementsBefore = null;
        StackTraceElement[] TraceElements;

        while (current != null)
        {
            TraceElements = current.getStackTrace();
            int N = 0;

            if (TraceElementsBefore != null)
            {
                // Frames shared at the bottom with the enclosing throwable are counted, so that
                // only the differing top frames of a cause are printed.
                N = countDuplicates(TraceElements, TraceElementsBefore);
            }

            // For InThrowable
            if(current == InThrowable)
            {
                for(StackTraceElement It : TraceElements)
                {
                    SB.append("    at " + It);
                    SB.append(LineFeedString);
                }
            }
            // For Caused By
            else
            {
                SB.append("Caused by: ");
                SB.append(current.toString() + LineFeedString);
                for (int i = 0; i < TraceElements.length - N; i++)
                {
                    SB.append("    at " + TraceElements[i].toString());
                    SB.append(LineFeedString);
                }
                if (N > 0)
                {
                    SB.append("    ... " + N + " more");
                }
            }

            // The next cause is compared against these frames, which belong to the throwable
            // directly enclosing it.
            TraceElementsBefore = TraceElements;
            current = current.getCause();
        }

        return SB.toString();
    }

    /**
     * Walks both arrays backward from their ends until a pair differs or either array runs out.
     * For example, child [a, b, x, y] and parent [c, x, y] match y and x, then b differs from c,
     * giving 2, so a and b print followed by "... 2 more".
     */
    private static int countDuplicates(StackTraceElement[] InChildren, StackTraceElement[] InParent)
    {
        int N = 0;
        int P = InParent.length;
        int C = InChildren.length;

        // An empty array gives 0, because the first decrement already reaches -1.
        while(--C >= 0 && --P >= 0 && InParent[P].equals(InChildren[C]))
        {
            N++;
        }
        return N;
    }

    // uncaughtException() 처리 이후 기본 핸들러 호출
    private void callDefaultUncaughtExceptionHandler(Thread t, Throwable ex)
    {
        if(DefaultExceptionHandler != null)
            DefaultExceptionHandler.uncaughtException(t, ex);        //Default에 등록된 Uncaught Exception 처리
        else
            ex.printStackTrace();                                    // none was set: what the runtime does without one
        NeoCrashPlugin.DevLog("#Done: callDefaultUncaughtExceptionHandler!");
    }
}
