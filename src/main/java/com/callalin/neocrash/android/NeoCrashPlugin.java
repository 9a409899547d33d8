package com.callalin.neocrash.android;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

public class NeoCrashPlugin
{
	public static INeoTestGameLogProxy GameLogProxy;
	private static final String LogTag = "NEOCRASH*";
	public static final boolean UseNeoCrash = true;
	public static boolean HasNativePluginLoaded;

	/**
	 * If loading fails, HasNativePluginLoaded stays false. Native methods then throw
	 * UnsatisfiedLinkError if called, so callers check the flag first.
	 */
	static
	{
		try
		{
			System.loadLibrary("NeoCrash");
			HasNativePluginLoaded = true;
		}
		catch (Throwable t)
		{
			HasNativePluginLoaded = false;
			LogE("Failed to load NeoCrash Plugin: " + t.getMessage());
		}
	}

	public static void OnNativePluginReady()
	{
	}

	public native void SetUserInfo(String game_user_id, String country_code_alpha_3, String server_name);
	
	// Process Info
	public static final int ProcessId = android.os.Process.myPid();
	public static String PackageName = "";
	public static String InternalStoragePath = "";
	public static String ExternalCacheDirPath = "";
	public static Context AppContext = null;

	// Update application state
	public static boolean IsAppObscured = false;

	// Debug Level
	// At 3 or higher, crash reports are written to files in the external cache directory
	private static int DebugLevel = 0;

	public static int CrashReportState = 0;

	public static String GetPackageName() { return PackageName; }

	private static boolean IsMonitoringPerformance = false;

	public NeoCrashPlugin() {}

	public NeoCrashPlugin(Context context)
	{
		init(context);
	}

	/**
	 * 지정된 Context를 사용하여 NeoCrash 초기화 설정값들을 저장 및 생성합니다.
	 * 
	 * @param context 초기화를 수행할 대상 Application 또는 Activity 컨텍스트
	 */
	public static synchronized void init(Context context)
	{
		if (context == null)
		{
			LogE("init: context is null!");
			return;
		}

		// Application Context 사용 (Activity 누수 방지)
		AppContext = context.getApplicationContext();

		// 패키지 정보 저장
		PackageName = AppContext.getPackageName();

		// 내부 저장소 경로 설정
		File internalStorage = AppContext.getFilesDir();
		if (internalStorage != null)
		{
			InternalStoragePath = internalStorage.getAbsolutePath();
		}

		// 외부 캐시 디렉토리 경로 설정
		File externalCache = AppContext.getExternalCacheDir();
		if (externalCache != null)
		{
			ExternalCacheDirPath = externalCache.getAbsolutePath();
		}
		else
		{
			// Falls back to the files dir. If both directories are null, the path keeps its
			// previous value, which is empty on the first call.
			ExternalCacheDirPath = InternalStoragePath;
		}

		// Without the native library, only the paths and context are set. No exception handler or
		// lifecycle or memory callbacks are registered.
		if (HasNativePluginLoaded == true)
		{
			try
			{
				new NeoCrashExceptionHandler().Init(AppContext); // Init NeoCrash's Exception Handler
			}
			catch (Exception e)
			{
				LogE("Failed to init ExceptionHandler: " + e.getMessage());
			}

			try
			{
				// 브레이크패드 초기화
				InitBreakpad(ExternalCacheDirPath);

				// [Foreground Setting] Sync initial foreground state with native breakpad
				UpdateForegroundState(sIsForeground);

				LogI("NeoCrash has started! DumpPath: " + ExternalCacheDirPath);
			}
			catch (Exception e)
			{
				LogE("Failed to init Breakpad: " + e.getMessage());
			}

			// Register activity life cycle observer to track apps moving to background
			if (AppContext instanceof Application)
			{
				((Application)AppContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
				{
					@Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {}
					@Override public void onActivityStarted(android.app.Activity activity) 
					{
						sStartedActivityCount++;
						UpdateForegroundState(sStartedActivityCount > 0);
					}
					// Forces foreground on resume even when the start count is 0 because the start
					// happened before registration.
					@Override public void onActivityResumed(android.app.Activity activity) 
					{
						// Ensure foreground on focus
						UpdateForegroundState(true);
					}
					@Override public void onActivityPaused(android.app.Activity activity) {}
					@Override public void onActivityStopped(android.app.Activity activity) 
					{
						sStartedActivityCount--;
						// The clamp covers stops without a matching start, for example activities
						// started before these callbacks were registered.
						if (sStartedActivityCount < 0) sStartedActivityCount = 0;
						UpdateForegroundState(sStartedActivityCount > 0);
					}
					@Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {}
					@Override public void onActivityDestroyed(android.app.Activity activity) {}
				});

				// Low Memory Observation (ComponentCallbacks2 for OOM response)
				((Application)AppContext).registerComponentCallbacks(new android.content.ComponentCallbacks2()
				{
					@Override
					public void onTrimMemory(int level)
					{
						LogI("[NeoCrash] onTrimMemory received level: " + level);
						// Only the running-critical level counts: the higher levels (UI hidden,
						// background and after) come with leaving the foreground, not with memory
						// running out.
						if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
						{
							// The flag is committed at once and stays set until
							// ClearPendingCrashData, so a later saved report carries b_OOMCrash.
							SetOOMCrash(true);
							LogW("[NeoCrash] Critical trim memory level (" + level + ") - SetOOMCrash(true) flagged.");
						}
					}

					@Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {}
					@Override
					public void onLowMemory()
					{
						LogW("[NeoCrash] onLowMemory received - SetOOMCrash(true) flagged.");
						SetOOMCrash(true);
					}
				});
			}
		}
	}

	private static volatile int sStartedActivityCount = 0;
	private static volatile boolean sIsForeground = false;

	public static boolean IsAppForeground() { return sIsForeground; }

	private static void UpdateForegroundState(boolean bForeground)
	{
		// The Java field is set before the native call, so IsAppForeground stays right even if the
		// native call fails.
		sIsForeground = bForeground;
		if (HasNativePluginLoaded == true)
		{
			try { SetForeground(bForeground); } catch (Throwable t) {}
		}
	}

	/**
	 * 현재 안드로이드 로그캣(LogCat) 버퍼의 내용을 읽어와서 문자열로 반환합니다.
	 *
	 * @return 추출된 시스템 로그 문자열. 로그 추출에 실패한 경우 빈 문자열을 반환합니다.
	 */
	public static String ReadAndroidLogs()
	{
		StringBuilder logs = AndroidLogReader.GetLogs();
		return logs == null ? "" : logs.toString();
	}

	/**
	 * 현재 크래시 리포트 전송 상태 코드를 반환합니다.
	 * 
	 * @return 현재 크래시 리포트 상태 코드
	 */
	public static int GetCrashReportState()
	{
		return CrashReportState;
	}

	/**
	 * 현재 네트워크 연결 유형을 조회합니다.
	 * 
	 * @return 0: WiFi, 4: 모바일, 1: 이더넷 및 기타 연결, -1: 연결 끊김, -20: 예외 발생, -100: Context 또는 서비스 없음
	 */
	public static int GetNetworkConnectType()
	{
		// Returns -100 before init has run, because AppContext is still null.
		if (AppContext == null) return -100;
		try
		{
			ConnectivityManager cmgr = (ConnectivityManager)AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cmgr == null) return -100;

			NetworkInfo netInfo = cmgr.getActiveNetworkInfo();
			if ((netInfo != null) && netInfo.isConnected())
			{
				switch (netInfo.getType())
				{
					case ConnectivityManager.TYPE_ETHERNET:
						return 1;
					case ConnectivityManager.TYPE_WIFI:
						return 0;
					case ConnectivityManager.TYPE_MOBILE:
						return 4;
					default:
						return 1;
				}
			}
			return -1;
		}
		catch (Exception e)
		{
			return -20;
		}
	}

	public native static void AddJsonInfo(int key, String name, String value);
	public native static void AddJsonInfo(int key, String name, Number value);
	public native static void AddJsonInfo(int key, String name, boolean value);
	public native static void AddJsonInfoUnsigned(int key, String name, Number value);
	public native static void ClearAllData();
	public native static void MakeNativeCrash();

	public static boolean GetUseNeoCrashState()
	{
		return true;
	}

	public static int GetDebugLevel() { return DebugLevel; }

	/**
	 * NeoCrash 내부 Debug Level 설정
	 */
	public static void OnSetDebugLevel(int level)
	{
		DebugLevel = level;
		DevLog("Debug Level Set: " + DebugLevel);
	}

	/**
	 * 애플리케이션 종료 시 Unity Proxy 레퍼런스 해제
	 * 
	 * @return 빈 문자열 반환
	 */
	public static String OnApplicationQuit()
	{
		GameLogProxy = null;
		DevLog("OnApplicationQuit Done!");
		return "";
	}

	/**
	 * 네이티브 핸들러에서 치명적인 오류 발생 시 처리 및 보고서 저장
	 * 
	 * @param minidumpPath 생성된 Minidump 파일 경로
	 * @param reportJson 현재까지 수집된 JSON 형태 리포트
	 */
	public static void OnApplicationCrashedByNative(String minidumpPath, String reportJson)
	{
		DevLog("=========================================");
		DevLog("Report Json: " + reportJson);
		DevLog("Dump File Path: " + minidumpPath);

		GameLogProxy = null;

		if (IsMonitoringPerformance == true)
		{
			IsMonitoringPerformance = false;
		}

		// At debug level 3 or higher the report only goes to a file and SharedPreferences is not
		// touched, so nothing is pending on the next startup.
		if (3 <= DebugLevel && ExternalCacheDirPath != null && !ExternalCacheDirPath.isEmpty())
		{
			NeoCrashUtil.WriteStringToFile(ExternalCacheDirPath, "DumpReport.json", reportJson);
			return;
		}
		else
		{
			// [Safe Pending Crash Data] Save the crash report & dump path into SharedPreferences
			// for reporting on next startup.
			if (AppContext != null)
			{
				SaveCrashData(AppContext, minidumpPath, reportJson);
			}
			DevLog("OnApplicationCrashedByNative: Saved crash data to storage for reporting on next startup.");
		}

		DevLog("=========================================");
	}

	/**
	 * Saving here before the final native callback means a report exists even if the process dies
	 * before that callback arrives.
	 */
	public static void OnPreDumpSaved(String minidumpPath, String reportJson)
	{
		DevLog("OnPreDumpSaved: " + minidumpPath);
		if (AppContext != null)
		{
			SaveCrashData(AppContext, minidumpPath, reportJson);
		}
	}

	public static void SetANRCrash(boolean isANR)
	{
		LogI("[NeoCrash] SetANRCrash called: " + isANR);
		if (AppContext != null)
		{
			android.content.SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);

			// Use commit() instead of apply() to ensure data writes to the disk immediately
			prefs.edit().putBoolean("is_anr", isANR).commit();
		}
	}

	public static void SetOOMCrash(boolean isOOM)
	{
		LogI("[NeoCrash] SetOOMCrash called: " + isOOM);
		if (AppContext != null)
		{
			android.content.SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("is_oom", isOOM).commit();
		}
	}

	/**
	 * 크래시 발생 시 Java 측 예외 보고서를 처리하고 저장합니다.
	 * 
	 * @param message 예외 메시지
	 * @param stackTrace 예외 발생 스택 트레이스
	 * @return JSON 형태로 정리된 최종 크래시 리포트 문자열 (파일로 기록한 경우 빈 문자열)
	 */
	public static String OnApplicationCrashed(String message, String stackTrace)
	{
		// The proxy is dropped first, so logging during crash handling goes to logcat instead of
		// the proxy.
		GameLogProxy = null;

		DevLog(2, "OnApplicationCrashed Called: " + message + " / " + stackTrace);

		String reportJson = PostCrash(message, stackTrace);
		DevLog(2, "OnApplicationCrashed Post Crash Logs: " + reportJson);

		if (IsMonitoringPerformance == true)
		{
			IsMonitoringPerformance = false;
		}

		// In file mode the caller gets an empty string instead of the report.
		if (3 <= DebugLevel && ExternalCacheDirPath != null && !ExternalCacheDirPath.isEmpty())
		{
			NeoCrashUtil.WriteStringToFile(ExternalCacheDirPath, "CrashReport2.json", reportJson);
			return "";
		}
		else
		{
			// [Safe Pending Crash Data] Save the crash report into SharedPreferences
			// for reporting on next startup.
			if (AppContext != null)
			{
				SaveCrashData(AppContext, null, reportJson);
			}
			DevLog("OnApplicationCrashed: Saved fatal crash data to storage for reporting on next startup.");
		}

		return reportJson;
	}

	/**
	 * 네이티브 또는 JVM 레벨에서 특정 유형의 예외 발생 시 보고서를 생성합니다.
	 * 
	 * @param exceptionType 예외 유형 (크래시 종류)
	 * @param message 보고할 상세 메시지
	 * @return JSON 형태로 정리된 최종 크래시 리포트 문자열 (파일로 기록한 경우 빈 문자열)
	 */
	public static String OnExceptionOccurred(String exceptionType, String message)
	{
		GameLogProxy = null;

		String reportJson = PostCrash(exceptionType, message);
		DevLog("OnExceptionOccurred Post Crash Logs: " + reportJson);

		IsMonitoringPerformance = false;

		// This path never saves to SharedPreferences. The report is only returned, or written to a
		// file at debug level 3 and above.
		if (3 <= DebugLevel && ExternalCacheDirPath != null && !ExternalCacheDirPath.isEmpty())
		{
			NeoCrashUtil.WriteStringToFile(ExternalCacheDirPath, "CrashReport.json", reportJson);
			return "";
		}
		else
		{
			DevLog("OnExceptionOccurred Done: " + reportJson);
		}

		return reportJson;
	}

	/**
	 * 애플리케이션의 가려짐 상태를 반환합니다.
	 * 
	 * @return 가려짐 상태 여부 (true: 가려짐, false: 정상 노출)
	 */
	public static boolean IsAppObscured()
	{
		return IsAppObscured;
	}

	/**
	 * 크래시 보고서의 JSON 문자열에 ANR, OOM 여부를 나타내는 플래그를 추가합니다.
	 */
	public static String InjectFlagsToReportJson(String reportJson, boolean isANR, boolean isOOM)
	{
		return InjectFlagsToReportJson(reportJson, isANR, isOOM, null, null, null);
	}

	/**
	 * 크래시 보고서의 JSON 문자열에 ANR, OOM 여부와 원인 정보를 추가합니다.
	 */
	public static String InjectFlagsToReportJson(String reportJson, boolean isANR, boolean isOOM, String anrMessage, String mainThreadCallstack, String fallbackTrace)
	{
		// With neither flag set, the input is returned untouched and is not parsed.
		if (isANR || isOOM)
		{
			try
			{
				com.google.gson.Gson gson = NeoCrashUtil.Json();
				// A null input gives a null root, and malformed JSON throws into the catch below.
				// In both cases the original string is returned unchanged.
				com.google.gson.JsonObject jsonRoot = gson.fromJson(reportJson, com.google.gson.JsonObject.class);
				if (jsonRoot != null)
				{
					// Throws ClassCastException if "n_exception" exists but is not an object,
					// which also returns the input unchanged.
					com.google.gson.JsonObject nException = jsonRoot.getAsJsonObject("n_exception");
					if (nException == null)
					{
						nException = new com.google.gson.JsonObject();
						jsonRoot.add("n_exception", nException);
					}
					if (isANR)
					{
						nException.addProperty("b_ANRCrash", true);
						if (anrMessage != null && !anrMessage.isEmpty())
						{
							nException.addProperty("s_Message", anrMessage);
						}
						if (fallbackTrace != null && !fallbackTrace.isEmpty())
						{
							nException.addProperty("s_AnrTrace", fallbackTrace);
						}
						LogI("[NeoCrash] Injected b_ANRCrash, s_Message, s_AnrTrace into reportJson");
					}
					if (isOOM)
					{
						nException.addProperty("b_OOMCrash", true);
						LogI("[NeoCrash] Injected b_OOMCrash: true into reportJson");
					}
					reportJson = gson.toJson(jsonRoot);
				}
			}
			catch (Exception e)
			{
				LogE("[NeoCrash] InjectFlagsToReportJson failed: " + e.getMessage());
			}
		}
		return reportJson;
	}

	private static String ExtractMainThreadCallstack(String logCatLog)
	{
		if (logCatLog == null || logCatLog.isEmpty()) return null;
		try
		{
			BufferedReader reader = new BufferedReader(new StringReader(logCatLog));
			String line;
			StringBuilder mainThreadBlock = new StringBuilder();
			boolean inMain = false;
			int linesCaptured = 0;
			while ((line = reader.readLine()) != null)
			{
				if (!inMain)
				{
					// The name must be exactly main, followed by a space or the end of the line,
					// so a thread whose name only starts with main does not match.
					if (line.startsWith("\"main\" ") || line.equals("\"main\""))
					{
						inMain = true;
						mainThreadBlock.append(line).append("\n");
					}
				}
				else
				{
					if (line.startsWith("\"") && line.contains("prio="))
					{
						// Next thread starts, so main thread block is complete
						break;
					}
					mainThreadBlock.append(line).append("\n");
					linesCaptured++;
					// Keeps the header plus at most 101 further lines, since the count is checked
					// after appending. This caps the size of the returned block.
					if (linesCaptured > 100) break; // Limit size
				}
			}
			// Returns null when no main-thread header was found.
			if (inMain && mainThreadBlock.length() > 0)
			{
				return mainThreadBlock.toString().trim();
			}
		}
		catch (Throwable t)
		{
			LogE("[NeoCrash] Failed to extract main thread callstack: " + t.getMessage());
		}
		return null;
	}

	// 현재 메인(UI) 스레드의 스택 트레이스를 문자열로 반환
	private static String GetUiThreadCallstack()
	{
		try
		{
			StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
			if (stackTrace != null && stackTrace.length > 0)
			{
				StringBuilder callstack = new StringBuilder();
				for (StackTraceElement element : stackTrace)
				{
					callstack.append("    at ").append(element.toString()).append("\n");
				}
				return callstack.toString().trim();
			}
		}
		catch (Throwable t) {}
		return null;
	}

	/**
	 * 크래시 발생 시점의 리포트 데이터를 SharedPreference 에 저장하여
	 * 다음 앱 시작 시 보고되도록 보관합니다.
	 */
	private static void SaveCrashData(Context context, String minidumpPath, String reportJson)
	{
		if (context == null)
		{
			LogE("SaveCrashData: Context is null");
			return;
		}
		android.content.SharedPreferences prefs = context.getSharedPreferences("crash_data", Context.MODE_PRIVATE);

		// [Keep Earliest Dump] Preserve the earliest unreported dump if one already exists,
		// and discard the newer dump file.
		String existingDump = prefs.getString("dump_path", null);
		// Keeps the earliest unreported dump. If the stored file still exists, a different new
		// dump file is deleted and the stored path is written back. If the stored file is gone,
		// the new path replaces it, and a null path removes the key.
		if (existingDump != null && !existingDump.isEmpty() && new java.io.File(existingDump).exists())
		{
			// The kept dump keeps the report saved with it; a resave of the same dump takes the newer one.
			if (!existingDump.equals(minidumpPath))
			{
				reportJson = prefs.getString("report_json", reportJson);
			}
			// A resave with the same path, as from OnPreDumpSaved followed by
			// OnApplicationCrashedByNative, must not delete the file that is being kept.
			if (minidumpPath != null && !minidumpPath.equals(existingDump))
			{
				java.io.File newDumpFile = new java.io.File(minidumpPath);
				if (newDumpFile.exists())
				{
					newDumpFile.delete();
					LogI("[NeoCrash] Preserved initial dump: " + existingDump + ", discarded newer dump: " + minidumpPath);
				}
			}
			minidumpPath = existingDump;
		}

		// These flags persist from SetANRCrash, SetOOMCrash or an earlier exit query until
		// ClearPendingCrashData. Every save in between injects them into the report again.
		boolean isANR = prefs.getBoolean("is_anr", false);
		boolean isOOM = prefs.getBoolean("is_oom", false);

		// [JSON Injection] Refresh ANR/OOM flags in reportJson when saving
		String injectedJson = reportJson;
		if (isANR || isOOM)
		{
			injectedJson = InjectFlagsToReportJson(reportJson, isANR, isOOM);
		}

		// commit() 를 명시적으로 호출하여 데이터가 즉시 디스크에 동기화되도록 합니다.
		prefs.edit().putString("report_json", injectedJson).putString("dump_path", minidumpPath).commit();
		LogI("[NeoCrash] SaveCrashData done. Dump: " + minidumpPath + ", isANR: " + isANR + ", isOOM: " + isOOM + " (diagnostics JSON refreshed)");
	}

	/**
	 * 이전 크래시 데이터 SharedPreferences 에서 가져오기
	 */
	public static String GetPendingCrashData()
	{
		if (AppContext == null)
		{
			LogE("[NeoCrash] GetPendingCrashData: AppContext is null");
			return null;
		}
		android.content.SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
		String reportJson = prefs.getString("report_json", null);
		String dumpPath = prefs.getString("dump_path", null);

		// [Fallback: Orphan Dump Search] If SharedPreferences dump path is missing, scan the storage cache directory
		if (dumpPath == null || dumpPath.isEmpty() || !new java.io.File(dumpPath).exists())
		{
			File scanDir = AppContext.getExternalCacheDir();
			if (scanDir == null || !scanDir.exists())
			{
				scanDir = AppContext.getCacheDir();
			}
			if (scanDir != null && scanDir.exists())
			{
				java.io.File[] dmpFiles = scanDir.listFiles(new java.io.FilenameFilter()
				{
					@Override
					public boolean accept(java.io.File dir, String name)
					{
						return name != null && name.endsWith(".dmp");
					}
				});
				if (dmpFiles != null && dmpFiles.length > 0)
				{
					dumpPath = dmpFiles[0].getAbsolutePath();
					LogI("[NeoCrash] GetPendingCrashData: Found orphaned .dmp file in cache: " + dumpPath);
				}
			}
		}

		boolean isANR = prefs.getBoolean("is_anr", false);
		boolean isOOM = prefs.getBoolean("is_oom", false);

		// [Post-crash ANR check] Query Android's OS-level ANR truth via ApplicationExitInfo
		String osAnrDescription = null;
		String osAnrTrace = null;
		String mainThreadCallstack = null;

		// ApplicationExitInfo exists only from API 30, so it is touched only inside this guard
		// through the nested class.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppContext != null)
		{
			try
			{
				// Besides returning the result, this writes is_anr or is_oom into "crash_data" and
				// advances the exit watermark.
				ExitReasonResult exitResult = ExitInfoApi30.QueryExitReason(AppContext, PackageName, prefs);
				if (exitResult != null)
				{
					// [ANR Priority Rule] If OS determines that ANR occurred (REASON_ANR), flag it as ANR
					if (exitResult.isANR)
					{
						isANR = true;
						osAnrDescription = exitResult.anrDescription;
						osAnrTrace = exitResult.anrTrace;
						// [UI Thread Callstack Extract] Extract only the main thread block from the trace
						mainThreadCallstack = ExtractMainThreadCallstack(osAnrTrace);
					}
					// [OOM Priority Rule] If OS determines that OOM occurred (REASON_LOW_MEMORY), flag it as OOM
					if (exitResult.isOOM)
					{
						isOOM = true;
					}
				}
			}
			catch (Throwable t)
			{
				LogE("[NeoCrash] Failed to query ApplicationExitInfo: " + t.getMessage());
			}
		}

		if (isANR)
		{
			if (osAnrDescription == null || osAnrDescription.isEmpty())
			{
				osAnrDescription = "Application Not Responding detected on previous run";
			}
			// [UI Thread Callstack Fallback] If mainThreadCallstack is empty (API < 30 or trace input stream failure),
			// fallback to the current UI thread stack trace of MainLooper Thread
			if (mainThreadCallstack == null || mainThreadCallstack.isEmpty())
			{
				// This is the main thread's stack of the current process at the time of the call,
				// not the stack of the run that hung.
				mainThreadCallstack = GetUiThreadCallstack();
			}
		}

		// Returns null only when there is no dump, no stored report and no flag. The OS exit query
		// runs first, so an OS-reported ANR alone still produces data.
		if ((dumpPath == null || dumpPath.isEmpty()) && (reportJson == null || reportJson.isEmpty()) && !isANR && !isOOM)
		{
			LogI("[NeoCrash] GetPendingCrashData: No pending crash data found.");
			return null;
		}

		LogI("[NeoCrash] GetPendingCrashData -> isANR: " + isANR + ", isOOM: " + isOOM + ", dump: " + dumpPath);

		// Auto-Generate Fallback reportJson when it's missing
		if (reportJson == null || reportJson.isEmpty())
		{
			LogI("[NeoCrash] GetPendingCrashData: report_json missing, generating fallback JSON");
			String postedJson = null;
			try
			{
				if (HasNativePluginLoaded)
				{
					String eTitle = isOOM ? "OOMCrash" : (isANR ? "ANRCrash" : "NativeCrash");
					String eMsg = isOOM ? "Out of Memory detected on previous run" : (isANR ? "Application Not Responding detected on previous run" : "Crash dump detected on startup");
					postedJson = PostCrash(eTitle, eMsg);
				}
			}
			catch (Throwable t)
			{
				LogE("Failed to call PostCrash for fallback: " + t.getMessage());
			}

			if (postedJson != null && !postedJson.isEmpty())
			{
				reportJson = postedJson;
			}
			else
			{
				String fallbackTitle = isOOM ? "OOMCrash" : (isANR ? "ANRCrash" : "NativeCrash");
				String fallbackMsg = isOOM ? "Out of Memory detected on previous run" : (isANR ? "Application Not Responding detected on previous run" : "Crash dump detected on startup");
				reportJson = "{\"n_exception\":{\"e_name\":\"" + fallbackTitle + "\",\"e_message\":\"" + fallbackMsg + "\"}}";
			}
		}

		// [JSON Injection] Add ANR/OOM flags aggregated in JSON flags to make report_json format self-contained
		if (isANR || isOOM)
		{
			// Runs after the fallback so the flags also land in a generated report.
			reportJson = InjectFlagsToReportJson(reportJson, isANR, isOOM, osAnrDescription, mainThreadCallstack, osAnrTrace);
		}

		// report_json is stored as an escaped string, not a nested object. Example:
		// {"dump_path":"","report_json":"{\"n_exception\":{...}}","is_anr":true,"is_oom":false}.
		com.google.gson.JsonObject resultJson = new com.google.gson.JsonObject();
		resultJson.addProperty("dump_path", dumpPath == null ? "" : dumpPath);
		resultJson.addProperty("report_json", reportJson == null ? "" : reportJson);
		resultJson.addProperty("is_anr", isANR);
		resultJson.addProperty("is_oom", isOOM);

		// OS-level ANR meta information if present
		if (osAnrDescription != null && !osAnrDescription.isEmpty())
		{
			resultJson.addProperty("anr_message", osAnrDescription);
		}
		if (mainThreadCallstack != null && !mainThreadCallstack.isEmpty())
		{
			resultJson.addProperty("anr_callstack", mainThreadCallstack);
		}
		if (osAnrTrace != null && !osAnrTrace.isEmpty())
		{
			resultJson.addProperty("anr_trace", osAnrTrace);
		}

		return resultJson.toString();
	}

	/**
	 * 대기 중인 크래시 데이터와 덤프 파일 정리
	 */
	public static void ClearPendingCrashData()
	{
		LogI("[NeoCrash] ClearPendingCrashData called. Clearing prefs and cleaning up dump files.");
		if (AppContext == null) return;
		try
		{
			android.content.SharedPreferences prefs = AppContext.getSharedPreferences("crash_data", Context.MODE_PRIVATE);
			String dumpPath = prefs.getString("dump_path", null);
			if (dumpPath != null && !dumpPath.isEmpty())
			{
				java.io.File dumpFile = new java.io.File(dumpPath);
				if (dumpFile.exists())
				{
					dumpFile.delete();
				}
			}

			// [Cleanup Old Dump] Cleanup any successive or older dump files in the cache directory
			File scanDir = AppContext.getExternalCacheDir();
			if (scanDir == null || !scanDir.exists())
			{
				scanDir = AppContext.getCacheDir();
			}
			// Deletes every .dmp file in the scan dir, not only the recorded one, so the orphan
			// search afterwards finds nothing.
			if (scanDir != null && scanDir.exists())
			{
				java.io.File[] dmpFiles = scanDir.listFiles(new java.io.FilenameFilter()
				{
					@Override
					public boolean accept(java.io.File dir, String name)
					{
						return name != null && name.endsWith(".dmp");
					}
				});
				if (dmpFiles != null)
				{
					for (java.io.File dmpFile : dmpFiles)
					{
						try
						{
							dmpFile.delete();
						}
						catch (Throwable t) {}
					}
				}
			}

			// Clears all of "crash_data", including is_anr and is_oom. The exit watermark is in a
			// separate file and survives.
			prefs.edit().clear().commit();
			LogI("[NeoCrash] ClearPendingCrashData finished successfully.");
		}
		catch (Throwable t)
		{
			LogE("Failed to ClearPendingCrashData: " + t.getMessage());
		}
	}

	public native static String PostCrash(String title, String callStack);
	public native static void InitBreakpad(String dumpPath);
	public native static void SetForeground(boolean isForeground);

	// 게임 로그 프록시 설정
	public static void SetGameLogProxy(INeoTestGameLogProxy gameLogProxy)
	{
		GameLogProxy = gameLogProxy;
		if (GameLogProxy != null)
		{
			DevLog("Unity Proxy Has Set");
		}
	}

	// 총 기기 메모리
	private static long _getTotalMemory()
	{
		// Returns 0 when there is no context, no service or any exception.
		long totalMemory = 0;

		try
		{
			if (AppContext == null) return 0;
			ActivityManager activityManager = (ActivityManager)AppContext.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null)
			{
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memInfo);
				totalMemory = memInfo.totalMem;
			}
		}
		catch (Exception e)
		{
		}

		return totalMemory;
	}

	// 확장 개발자 로그 전송
	public static void EventLog(String logType, String log)
	{
		if ((logType == null) || logType.isEmpty())
			return;

		if (GameLogProxy != null)
		{
			// Without a proxy the event falls back to DevLog, which is filtered by debug level.
			GameLogProxy.EventLog(logType, log);
		}
		else
		{
			String logMessage = String.format("[%s] %s", logType, log);
			DevLog(logMessage);
		}
	}

	// 디버그 Level별 전송 
	public static void DevLog(String log)
	{
		DevLog(1, log);
	}

	public static void DevLog(int requiredLevel, String log)
	{
		// DebugLevel starts at 0, so one-argument DevLog calls (level 1) are silent until
		// OnSetDebugLevel raises it.
		if (requiredLevel > DebugLevel) return;

		if (GameLogProxy != null)
		{
			GameLogProxy.DevLog(log);
		}
		else
		{
			LogI(log);
		}
	}

	public static void LogI(String msg)
	{
		int maxLogSize = 4000;
		// Long messages are split into numbered pieces of 4000 characters. Example: 9000
		// characters log as #1 (0–3999), #2 (4000–7999) and #3 (8000–8999). A length of exactly
		// 8000 gives two pieces and no empty tail.
		if (maxLogSize < msg.length())
		{
			int offset = 0;
			int count = 0;

			while (msg.length() - maxLogSize > offset)
			{
				count++;
				String info = "#" + count + ": " + msg.substring(offset, offset + maxLogSize);
				Log.i(LogTag, info);
				offset += maxLogSize;
			}

			count++;
			String lastInfo = "#" + count + ": " + msg.substring(offset);
			Log.i(LogTag, lastInfo);
		}
		else
		{
			Log.i(LogTag, msg);
		}
	}

	public static void LogW(String msg)
	{
		Log.w(LogTag, msg);
	}

	public static void LogE(String msg)
	{
		// Same chunking as LogI, at error priority.
		int maxLogSize = 4000;
		if (maxLogSize < msg.length())
		{
			int offset = 0;
			int count = 0;

			while (msg.length() - maxLogSize > offset)
			{
				count++;
				String info = "#" + count + ": " + msg.substring(offset, offset + maxLogSize);
				Log.e(LogTag, info);
				offset += maxLogSize;
			}

			count++;
			String lastInfo = "#" + count + ": " + msg.substring(offset);
			Log.e(LogTag, lastInfo);
		}
		else
		{
			Log.e(LogTag, msg);
		}
	}

	public static void LogWithToast(Context context, String msg)
	{
		LogI(msg);
		NeoCrashUtil.ToastLog(context, msg, Toast.LENGTH_SHORT);
	}

	public static void ToastLog(Context context, String msg)
	{
		NeoCrashUtil.ToastLog(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Both flags false means the last exit was of some other kind and the caller's flags are left
	 * as they are.
	 */
	private static class ExitReasonResult
	{
		String anrDescription;
		String anrTrace;
		boolean isANR;
		boolean isOOM;
	}

	// ApplicationExitInfo (API 30+) 기반 이전 프로세스 종료 사유 조회
	private static class ExitInfoApi30
	{
		static ExitReasonResult QueryExitReason(Context context, String packageName, SharedPreferences crashPrefs)
		{
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null) return null;

			// pid 0 matches every process of the package and maxNum 1 keeps only the most recent
			// exit record, so older exits are never looked at.
			List<ApplicationExitInfo> exitReasons = activityManager.getHistoricalProcessExitReasons(packageName, 0, 1);
			if (exitReasons == null || exitReasons.isEmpty()) return null;

			ApplicationExitInfo exitInfo = exitReasons.get(0);
			long timestamp = exitInfo.getTimestamp();
			SharedPreferences exitPrefs = context.getSharedPreferences("neocrash_exit_info", Context.MODE_PRIVATE);

			// Skip exit records that were already reported
			if (timestamp <= exitPrefs.getLong("last_reported_exit_timestamp", 0L)) return null;

			int reason = exitInfo.getReason();
			LogI("[NeoCrash] ApplicationExitInfo: reason=" + reason + " (" + exitInfo.getDescription() + "), time=" + timestamp);

			ExitReasonResult exitResult = new ExitReasonResult();
			if (reason == ApplicationExitInfo.REASON_ANR)
			{
				exitResult.isANR = true;
				// The flag is committed synchronously into "crash_data", so GetPendingCrashData
				// and the next SaveCrashData both see it even if the caller drops the result.
				crashPrefs.edit().putBoolean("is_anr", true).commit();
				exitPrefs.edit().putLong("last_reported_exit_timestamp", timestamp).apply();
				LogI("[NeoCrash] OS Ground Truth confirmed: REASON_ANR");
				exitResult.anrDescription = exitInfo.getDescription();
				// The trace stream is read only for ANR exits. It can be null, and then no trace
				// or callstack is taken from it.
				exitResult.anrTrace = ReadTraceStream(exitInfo);
				return exitResult;
			}
			if (reason == ApplicationExitInfo.REASON_LOW_MEMORY)
			{
				exitResult.isOOM = true;
				crashPrefs.edit().putBoolean("is_oom", true).commit();
				exitPrefs.edit().putLong("last_reported_exit_timestamp", timestamp).apply();
				LogI("[NeoCrash] OS Ground Truth confirmed: REASON_LOW_MEMORY");
				return exitResult;
			}
			// Exit reasons other than ANR and low memory still advance the watermark, but return a
			// result with both flags false, so the caller keeps the flags it read from prefs.
			exitPrefs.edit().putLong("last_reported_exit_timestamp", timestamp).apply();
			return exitResult;
		}

		// ANR 트레이스 스트림을 최대 512KB까지 읽어 문자열로 반환
		private static String ReadTraceStream(ApplicationExitInfo exitInfo)
		{
			if (exitInfo == null) return null;
			try
			{
				InputStream traceStream = exitInfo.getTraceInputStream();
				if (traceStream == null) return null;

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int totalRead = 0;
				do
				{
					int read = traceStream.read(buffer);
					if (read == -1) break;
					output.write(buffer, 0, read);
					totalRead += read;
				}
				while (totalRead < 524288);
				traceStream.close();
				return output.toString("UTF-8");
			}
			catch (Throwable t)
			{
				LogE("[NeoCrash] Failed to read trace input stream: " + t.getMessage());
				return null;
			}
		}
	}
}
