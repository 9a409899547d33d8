/*
 * Bridges the game's Java side to a native crash-reporting library. A static initializer loads the
 * library, and the constructor stores the main activity and its storage paths in shared static
 * fields. Static entry points then handle managed crashes, native crashes and exceptions: each
 * drops the game log proxy and obtains a report JSON, either from the native PostCrash or as a
 * parameter. At debug level 3 or higher the report is written to the external cache; otherwise it
 * is saved to shared preferences and uploaded, and cleared once the upload is answered.
 * SetGameLogProxy runs CheckPendingCrashData, which uploads a saved report on a later launch and
 * then clears it.
 */
package com.callalin.mdnf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/** NeoCrash Feature Bridge Class */
public class NeoCrashPlugin {
    /**
     * Stays true unless loading the library throws. Catching both UnsatisfiedLinkError and
     * Exception keeps class initialization from failing, so the Java members stay usable without
     * the native side.
     */
    public static boolean HasNativePluginLoaded = true;

    static {
        try {
            System.loadLibrary("NeoCrash");
        } catch (UnsatisfiedLinkError | Exception e) {
            HasNativePluginLoaded = false;
            LogE("Failed to load NeoCrash Plugin!");
        }
    }

    /**
     * Captured once, at class initialization, for the current process.
     */
    public static final int ProcessId = android.os.Process.myPid();

    private static final String LogTag  = "NEOCRASH*";

    /**
     * When non-null, this receives EventLog and DevLog output instead of logcat. Every crash,
     * exception and quit path sets it back to null, so logging after that point goes to logcat.
     */
    public static INeoTestGameLogProxy GameLogProxy = null;

    public static String PackageName            = "";
    public static String InternalStoragePath    = "";
    public static String ExternalCacheDirPath   = "";
    /**
     * Only the public constructor sets this. IsAppObscured, _getTotalMemory and the debug-level
     * file writes dereference it, so that constructor must have run first.
     */
    public static DNFMainActivity MainActivity  = null;    //Main Activity
    /** The activity this instance set; a later instance's activity is not cleared by this one. */
    private DNFMainActivity OwnActivity;

    /**
     * Only read here, through GetCrashReportState; no shown method changes it from 0.
     */
    public static int CrashReportState = 0;     //크래시 리포트 상태
    private static boolean IsMonitoringPerformance = false;  //성능 측정 중 상태

    /**
     * Threshold for DevLog: a message is emitted only when its level is at most this value. At 3
     * or above, the crash handlers write reports to files instead of uploading them.
     */
    private static int DebugLevel = 0;                      //디버그 레벨
    public  static final boolean UseNeoCrash = true;
    public  static boolean GetUseNeoCrashState() {return UseNeoCrash;}
    public  static String GetPackageName() { return PackageName; }

    private NeoCrashPlugin()
    {

    }

    @Override
    protected void finalize() throws Throwable {
        if (MainActivity == OwnActivity) {
            MainActivity = null;
        }
        super.finalize();
    }

    /**
     * Creating an instance is what lets the static crash paths reach the activity and its cache
     * directory.
     */
    public NeoCrashPlugin(DNFMainActivity ctx)
    {
        MainActivity = ctx;
        OwnActivity = ctx;
        PackageName = MainActivity.getPackageName();
        InternalStoragePath = MainActivity.getFilesDir().getAbsolutePath();
        ExternalCacheDirPath = MainActivity.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * Returns an empty string rather than null when the log reader yields nothing.
     */
    public static String ReadAndroidLogs() {
        StringBuilder b = AndroidLogReader.GetLogs();
        if (b == null) {
            return "";
        }
        return b.toString();
    }

    public static int GetCrashReportState()
    {
        return CrashReportState;
    }

    /**
     * Sentinel results: -100 when no activity is set, -10 if interrupted and -20 for any other
     * exception. Otherwise the activity's value passes through unchanged.
     */
    public static int GetNetworkConnectType()
    {
        int Result = -100;
        if (MainActivity != null) {
            try {
                Result = MainActivity.getNetworkConnectType();
            } catch (InterruptedException e) {
                Result = -10;
            } catch (Exception e) {
                Result = -20;
            }
        }
        return Result;
    }

    public  static int GetDebugLevel() {
        return DebugLevel;
    }

    public  static void OnSetDebugLevel(int aDebugLevel) {
        DebugLevel = aDebugLevel;
        DevLog("Debug Level Set: " + DebugLevel);
    }

    /**
     * Always returns an empty string; the only state it changes is detaching the proxy.
     */
    public static String OnApplicationQuit()
    {
        GameLogProxy = null;

        DevLog("OnApplicationQuit Done!");

        return "";
    }

    /// <summary>
    /// 로그를 수집하고 POST된 크래시 넘버를 가져온다
    /// </summary>
    public static String OnApplicationCrashed(String aCaption, String aLog)
    {
        GameLogProxy = null;
        DevLog(2, "OnApplicationCrashed Called: " + aCaption + " / " + aLog);

        // The native side turns the caption and log into the report JSON that is saved or uploaded
        // below.
        String CrashReportJson = PostCrash(aCaption, aLog);
        DevLog(2, "OnApplicationCrashed Post Crash Logs: " + CrashReportJson);

        if (IsMonitoringPerformance) {
            IsMonitoringPerformance = false;
        }

        String ResultPostNo = "";
        // At debug level 3 or higher the report is kept locally as CrashReport2.json and no
        // upload happens, so the method returns an empty post number.
        if (DebugLevel >= 3) {
            NeoCrashUtil.WriteStringToFile(MainActivity.getExternalCacheDir().getAbsolutePath(), "CrashReport2.json", CrashReportJson);
        } else {
            // The report is persisted before the upload, so CheckPendingCrashData can still
            // find it on the next launch if the process ends during the request.
            Context ctx = DNFMainActivity.getAppContext();
            if (ctx != null) {
                SaveCrashData(ctx, null, CrashReportJson);
            }

            ResultPostNo = NeoCrashWebRequest.ReportNeoFatalCrash(CrashReportJson);
            if (ctx != null && !ResultPostNo.isEmpty()) {
                // Sent: the next launch has nothing to send again.
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
            }
            DevLog("OnApplicationCrashed Done: " + ResultPostNo);
        }

        return ResultPostNo;
    }

    /**
     * Receives a report JSON that is already built, plus a dump file path. Unlike the managed
     * path, it calls no PostCrash and returns nothing.
     */
    public static void OnApplicationCrashedByNative(String dumpPath, String reportJson)
    {
        DevLog("=========================================");
        DevLog("Report Json: " + reportJson);
        DevLog("Dump File Path: " + dumpPath);

        GameLogProxy = null;

        if (IsMonitoringPerformance) 
        {
            IsMonitoringPerformance = false;
        }

        if (DebugLevel >= 3) {
            NeoCrashUtil.WriteStringToFile(MainActivity.getExternalCacheDir().getAbsolutePath(), "DumpReport.json", reportJson);
        } else {
            Context ctx = DNFMainActivity.getAppContext();
            if (ctx != null) {
                // Storing the dump path next to the JSON makes CheckPendingCrashData choose the
                // dump upload on the next launch.
                SaveCrashData(ctx, dumpPath, reportJson);
            }

            String UploadState = NeoCrashWebRequest.ReportNeoDumpCrash(dumpPath, reportJson);
            if (ctx != null && !UploadState.isEmpty()) {
                // Sent: the next launch has nothing to send again.
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
            }
            DevLog("OnApplicationCrashedByNative Done: " + UploadState);
        }

        DevLog("=========================================");
    }

    /**
     * Follows the same flow as OnApplicationCrashed, but nothing is persisted for a later launch.
     * The upload response replaces the report and is returned; at debug level 3 or above the
     * method returns "" instead.
     */
    public static String OnExceptionOccurred(String aCaption, String aLog)
    {
        GameLogProxy = null;

        String r = PostCrash(aCaption, aLog);

        DevLog("OnExceptionOccurred Post Crash Logs: " + r);

        IsMonitoringPerformance = false;

        if (DebugLevel >= 3) {
            NeoCrashUtil.WriteStringToFile(MainActivity.getExternalCacheDir().getAbsolutePath(), "CrashReport.json", r);
            return "";
        }

        r = NeoCrashWebRequest.ReportNeoCrash(r);
        DevLog("OnExceptionOccurred Done: " + r);

        return r;
    }

    /// <summary>
    /// 내부 저장소 용량 정보를 네이티브 리포트에 추가합니다.
    /// </summary>
    public static void OnNativePluginReady()
    {
        // getInternalStorageSizeInfo reports both sizes in whole megabytes, rounded down.
        StorageSizeInfo storageSize = NeoCrashUtil.getInternalStorageSizeInfo();
        NeoCrashPlugin.AddJsonInfoUnsigned(1, "l_TotalStorage", storageSize.TotalSize);
        NeoCrashPlugin.AddJsonInfoUnsigned(1, "l_AvailStorage", storageSize.AvailableSize);
    }

    public static native void InitBreakpad(String path);

    public static native void MakeNativeCrash();
    public static native void AddJsonInfo(int aInfoType, String key, String value);
    public static native void AddJsonInfo(int aInfoType, String key, Number value);
    public static native void AddJsonInfo(int aInfoType, String key, boolean value);
    public static native void AddJsonInfoUnsigned(int aInfoType, String key, Number value);
    public native void SetUserInfo(String userId, String nickName, String pwForEncr);
    public static native void ClearAllData();
    /**
     * Returns the report JSON that the crash handlers save or upload.
     */
    public static native String PostCrash(String aEventName, String aEventValues);

    public static boolean IsAppObscured() { return MainActivity.IsAppObscured; }

    private static final String PREFS_NAME = "crash_data";
    private static final String KEY_REPORT_JSON = "report_json";
    private static final String KEY_DUMP_PATH = "dump_path";

    /**
     * Writes both values under fixed keys in a private preferences file. Because commit writes
     * synchronously, the data is stored before the upload that follows in the crash handlers. A
     * null dumpPath leaves no dump path stored, which CheckPendingCrashData then treats as a
     * managed crash.
     */
    private static void SaveCrashData(Context context, String dumpPath, String reportJson)
    {
        if (context == null) {
            LogE("SaveCrashData: Context is null");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_REPORT_JSON, reportJson)
                .putString(KEY_DUMP_PATH, dumpPath)
                .commit();
    }

    // 다음 실행에 확인하고 처리하고 백업 지우기
    public static void CheckPendingCrashData(Context context)
    {
        if (context == null) {
            LogE("CheckPendingCrashData #NO_CONTEXT");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String reportJson = prefs.getString(KEY_REPORT_JSON, null);

        // When nothing is pending, or the report is empty, the method returns here without
        // clearing the preferences.
        if (reportJson == null || reportJson.isEmpty()) {
            LogE("CheckPendingCrashData #JSON_ERROR");
            return;
        }

        String dumpPath = prefs.getString(KEY_DUMP_PATH, null);
        String json = "";
        // With a dump path, the dump upload is used and the dump file is deleted afterwards,
        // whatever the response. Without one, the report goes through the fatal-crash upload.
        if (dumpPath != null && !dumpPath.isEmpty()) {
            File dumpFile = new File(dumpPath);
            json = NeoCrashWebRequest.ReportNeoDumpCrash(dumpPath, reportJson);

            if (dumpFile.exists()) {
                dumpFile.delete();
            }
        } else {
            json = NeoCrashWebRequest.ReportNeoFatalCrash(reportJson);
        }
        LogI("CheckPendingCrashData response: " + json);

        // Clearing both keys keeps the same report from being sent again; apply writes
        // asynchronously, unlike the commit in SaveCrashData.
        prefs.edit().clear().apply();
    }

    public static void SetGameLogProxy(INeoTestGameLogProxy aGameLogProxy, String reportServer)
    {
        GameLogProxy = aGameLogProxy;
        if (GameLogProxy != null) {
            DevLog("Unity Proxy Has Set");
        }

        // The report URL is configured before pending crash data is checked, so any upload that
        // the check triggers happens after configuration.
        NeoCrashWebRequest.ConfigReportURL(reportServer);
        
        Context ctx = DNFMainActivity.getAppContext();
        if (ctx != null) {
            CheckPendingCrashData(ctx);
        }
    }

    private static long _getTotalMemory() {
        return MainActivity.GetMemoryInfo().totalMem;
    }

    public static void EventLog(String aEvent, String aMessage)
    {
        // Empty event names are dropped. A null name is not, because "".equals(null) is false.
        if ("".equals(aEvent)) {
            return;
        }

        if (GameLogProxy != null) {
            GameLogProxy.EventLog(aEvent, aMessage);
        }
        else {
            DevLog(String.format("[%s] %s", aEvent, aMessage));
        }
    }

    public static void DevLog(String aMessage)
    {
        DevLog(1, aMessage);
    }

    /**
     * Level 1 is the default used by the one-argument overload. The crash handlers log their full
     * payloads at level 2, so those appear only when DebugLevel is at least 2.
     */
    public static void DevLog(int aLevel, String aMessage)
    {
        if (aLevel > DebugLevel) {
            return;
        }

        if (GameLogProxy != null) {
            GameLogProxy.DevLog(aMessage);
        }
        else {
            LogI(aMessage);
        }
    }

    public static void LogI(String aMessage)
    {
        // Logcat truncates long entries, so a message over 4000 characters is split into numbered
        // pieces. For 9000 characters, the loop emits #1 for [0,4000) and #2 for [4000,8000); it
        // then stops because offset 8000 is not below 9000-4000=5000, and #3 carries the last
        // 1000. An exact 8000 yields two pieces and no empty third one.
        int maxLogSize = 4000;
        if (maxLogSize < aMessage.length()) {
            int offset = 0;
            int i = 1;
            int len = aMessage.length();
            while (len - maxLogSize > offset) {
                Log.i(LogTag, "#" + i + ": " + aMessage.substring(offset, offset + maxLogSize));

                offset += maxLogSize;
                i += 1;
            }

            Log.i(LogTag, "#" + i + ": " + aMessage.substring(offset));
        } else {
            Log.i(LogTag, aMessage);
        }
    }

    public static void LogE(String aMessage)
    {
        // Splits long messages into numbered pieces the same way as LogI; a short message goes out
        // at error level.
        int maxLogSize = 4000;
        if (maxLogSize < aMessage.length()) {
            int offset = 0;
            int i = 1;
            int len = aMessage.length();
            while (len - maxLogSize > offset) {
                Log.i(LogTag, "#" + i + ": " + aMessage.substring(offset, offset + maxLogSize));

                offset += maxLogSize;
                i += 1;
            }

            Log.i(LogTag, "#" + i + ": " + aMessage.substring(offset));
        } else {
            Log.e(LogTag, aMessage);
        }
    }

    /**
     * Logs the message and shows a short toast; because the toast is created directly, the caller
     * needs a thread with a Looper.
     */
    public static void LogWithToast(Context context, String aMessage)
    {
        LogI(aMessage);
        NeoCrashUtil.ToastLog(context, aMessage, Toast.LENGTH_SHORT);
    }

    public static void ToastLog(Context context, String aMessage)
    {
        NeoCrashUtil.ToastLog(context, aMessage, Toast.LENGTH_SHORT);
    }
}
