/*
 * Builds JSON reports for each patcher step (init, build check, resource check, patch version
 * check, resource validation, download, download speed, errors) and sends them one at a time in
 * the background. Each report method puts the session, app and SDK fields, a log_type and a
 * "function" object into a body, then passes it to sendReport. sendReport refreshes device and
 * network status, then adds the requested device, build and network sections. It stores the body
 * through NXFileManager under a numeric id and wakes a Handler-based scheduler. The scheduler
 * posts one queued report per second through NXNetwork until the id queue is empty. One lazily
 * created instance holds all shared state: the weak application context, the info objects, the id
 * queue and the download-speed counters.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.callalin.pub.bar.util.NXPatcherNXLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance. init fills marketGameId, sdkVersion and the info objects.
 * Until it runs, report bodies carry whatever those fields hold; sendReport runs init itself if
 * the info objects are still missing.
 */
class NXReport {
    // keys for basic(device, network, build) information.
    private final String NXReportKeyDevice = "device";
    private final String NXReportKeyNetwork = "network";
    private final String NXReportKeyBuild = "build";
    private final String NXReportKeyFunction = "function";
    private final String NXReportKeySDK = "sdk";
    private final String NXReportKeyError = "error";

    // keys for function report object for functional type
    private final String NXReportKeyTypeCall = "call";
    private final String NXReportKeyTypeResult = "result";
    private final String NXReportKeyTypeProgress = "progress";

    // keys for function report object for functional name
    private final String NXReportKeyInit = "init";
    private final String NXReportKeyCheckBuild = "check_build";
    private final String NXReportKeyCheckResource = "check_resource";
    private final String NXReportKeyStartDownload = "start_download";
    private final String NXReportKeyCheckPatchVersion = "check_patch_version";
    private final String NXReportKeyValidateResource = "validate_resource";

    // key for download result
    private final String NXReportKeyDownloadInfo = "download_info";

    // key for download time
    private final String NXReportKeyTimeStamp = "time_stamp";
    private final String NXReportKeyStartTime = "start_time";
    private final String NXReportKeyEndTime = "end_time";

    // key for log type
    private final String NXReportKeyLogType = "log_type";

    // log type categories
    private final String NXReportLogTypeCategoryLog = "log";
    private final String NXReportLogTypeCategoryError = "error";
    private final String NXReportLogTypeCategoryDownloadSpeed = "download-speed";

    // device/network/build information
    private NXDeviceInfo _deviceInfo = null;
    private NXNetworkInfo _networkInfo = null;
    private NXBuildInfo _buildInfo = null;

    // Held weakly so the application context is not leaked.
    private WeakReference<Context> _contextRef = null;

    // Report identity and settings
    private String marketGameId;
    private String sdkVersion;
    private String sessionId;
    /**
     * Every queued report is POSTed to this single endpoint by sendReportInQueue.
     */
    private String REPORT_API_URL = "https://log.patcher.example";
    private final int MAX_REPORT_ID_QUEUE_SIZE = 50;
    /**
     * The scheduler sends one report, then waits this long before the next. Fifty-one queued
     * reports therefore take about 50 seconds to drain.
     */
    private final int SEND_REPORT_INTERVAL = 1000; // 1000ms == 1sec

    // Report Sender Scheduler
    private Handler _reportSendScheduler;
    /**
     * These what codes need only differ from each other, since ReportScheduler is the only handler
     * that receives them.
     */
    private final int MESSAGE_SCHEDULER_START = 28320;
    private final int MESSAGE_SCHEDULER_STOP = 28321;
    private final int MESSAGE_SCHEDULER_REPEAT = 28322;

    // Report Sending data handler
    private Queue<Long> reportIDQueue = new PriorityQueue<>();

    // Collect download speed data
    private long _downloadStartTime = 0;
    /**
     * Running byte total set by saveDownloadSizeReal. reportDownloadSpeed measures deltas against
     * _prevReportedSize and _prevReportedTime. reportDownloadStart resets those two values and
     * _downloadStartTime, but not this total.
     */
    private long _downloadedByteReal = 0;
    private long _prevReportedTime = 0;
    private long _prevReportedSize = 0;

    /**
     * One random UUID per instance. Every report body from this process carries it as session_id,
     * so reports from one run can be grouped together.
     */
    private NXReport() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * The holder class is loaded on the first call, and JVM class initialisation makes that
     * creation happen exactly once, without explicit locking.
     */
    static NXReport getInstance() {
        return NXReport.LazyHolder.INSTANCE;
    }


    /**
     * Created on first use. The thread is started before getLooper, because getLooper waits until
     * the thread has prepared its looper. All scheduler messages then run on that one background
     * thread.
     */
    private Handler getReportSendScheduler() {
        if (_reportSendScheduler == null) {
            // Log Scheduler Thread start
            HandlerThread thread = new HandlerThread("com.callalin.pub.bar.report");
            thread.start();

            _reportSendScheduler = new ReportScheduler(thread.getLooper());
        }
        return _reportSendScheduler;
    }


    /**
     * setContextRef comes first because the getContext calls below read the stored application
     * context. If context is null, the info objects are built from the context stored earlier, or
     * from null if none was stored.
     */
    void init(Context context) {
        setContextRef(context);
        NXSystemInfo.setNetCapabilitiesEnabled(context);

        marketGameId = NXPatcher.getConfig().getAppId();
        sdkVersion = NXPatcher.getSdkVersion();

        _deviceInfo = new NXDeviceInfo(getContext());
        _networkInfo = new NXNetworkInfo(getContext());
        _buildInfo = new NXBuildInfo(getContext());
    }

    /**
     * sendReport uses this check to run init lazily before it touches _deviceInfo and
     * _networkInfo, which it dereferences without further null checks.
     */
    private boolean checkInitializeComplete() {
        return _deviceInfo != null && _networkInfo != null && _buildInfo != null;
    }


    /**
     * Each "call" report follows this pattern: a basic body, log type "log", and a function object
     * holding name, type and time_stamp. Call reports request device and build sections only;
     * network info is left out.
     */
    void reportInit(Context context) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create function report
        JSONObject function = createFunctionJson(NXReportKeyInit, NXReportKeyTypeCall);

        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO)
        );
    }


    /**
     * Result reports add network info as well. This one also adds an "sdk" snapshot of the patcher
     * config, so the server sees the settings that init ran with.
     */
    void reportInitResult(Context context, boolean isSuccess, NXPatcher.Error error) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create init function
        JSONObject function = createFunctionJson(NXReportKeyInit, NXReportKeyTypeResult);


        try {
            function.put("is_success", isSuccess);

            // With no error, only is_success is written. An error adds an object with message,
            // plus code when the code is non-zero.
            if (error != null) {
                JSONObject errorJson = createErrorJson(error.getCode(), error.getMessage());
                function.put("error", errorJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject sdk = createConfigJson();

        try {
            reportBody.put(NXReportKeyFunction, function);
            reportBody.put(NXReportKeySDK, sdk);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    /**
     * Records that a build check started; the body has no parameters beyond the function name,
     * type and timestamp.
     */
    void reportCheckBuild(Context context) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create check build function
        JSONObject function = createFunctionJson(NXReportKeyCheckBuild, NXReportKeyTypeCall);


        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO)
        );
    }


    /**
     * body is dereferenced whenever buildStatus is non-null, so callers with no extra text must
     * pass an empty string.
     */
    void reportCheckBuildResult(Context context, NXPatcher.BuildStatus buildStatus, NXPatcher.Error error, String body) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create check build function
        JSONObject function = createFunctionJson(NXReportKeyCheckBuild, NXReportKeyTypeResult);


        try {
            if (buildStatus != null) {
                // A status string S with body "abc" gives "S - abc"; an empty body gives just "S".
                function.put("build_status", buildStatus.getStatus().toString() + (body.isEmpty() ? "" : " - " + body));
            }

            if (error != null) {
                JSONObject errorJson = createErrorJson(error.getCode(), error.getMessage());
                function.put("error", errorJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    /**
     * need_verify is always written. The group array is written only when group names are given.
     */
    void reportCheckResource(Context context, boolean verify, String[] group) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create check resource function
        JSONObject function = createFunctionJson(NXReportKeyCheckResource, NXReportKeyTypeCall);


        try {
            function.put("need_verify", verify);

            if (group != null) {
                // Arrays.asList keeps the caller's order, and JSONArray copies the names in that
                // order, so {"a","b"} becomes ["a","b"].
                List<String> groupName = Arrays.asList(group);
                JSONArray groupData = new JSONArray(groupName);
                function.put("group", groupData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO)
        );
    }


    /**
     * Each of the three parts is optional, so a result with no status, no download info and no
     * error still sends a bare function object.
     */
    void reportCheckResourceResult(Context context, NXPatcher.PatchStatus patchStatus, NXPatcher.DownloadInformation downloadInfo, NXPatcher.Error error) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create check resource function
        JSONObject function = createFunctionJson(NXReportKeyCheckResource, NXReportKeyTypeResult);


        try {
            if (patchStatus != null) {
                function.put("patch_status", patchStatus.getStatus().toString());
            }

            if (downloadInfo != null) {
                // download_info holds the total and current size counters, the target version and,
                // when present, per-group current versions.
                JSONObject downloadInfoJson = createDownloadInfoJson(downloadInfo);
                function.put(NXReportKeyDownloadInfo, downloadInfoJson);
            }

            if (error != null) {
                JSONObject errorJson = createErrorJson(error.getCode(), error.getMessage());
                function.put("error", errorJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    void reportCheckPatchVersion(Context context, String[] group) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create check patch version function
        JSONObject function = createFunctionJson(NXReportKeyCheckPatchVersion, NXReportKeyTypeCall);


        try {
            // The function object is attached before group is added. The body holds a reference to
            // the same JSONObject, so the group array still appears in the sent report.
            reportBody.put(NXReportKeyFunction, function);

            if (group != null) {
                List<String> groupName = Arrays.asList(group);
                JSONArray groupData = new JSONArray(groupName);
                function.put("group", groupData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO)
        );
    }


    /**
     * patch_version is written even when an error is given, so a failed check still records the
     * version value the caller passed.
     */
    void reportCheckPatchVersionResult(Context context, NXPatcher.PatchStatus patchStatus, int patchVersion, NXPatcher.Error error) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create check patch version function
        JSONObject function = createFunctionJson(NXReportKeyCheckPatchVersion, NXReportKeyTypeResult);


        try {
            function.put("patch_version", patchVersion);

            if (patchStatus != null) {
                function.put("patch_status", patchStatus.getStatus().toString());
            }

            if (error != null) {
                JSONObject errorJson = createErrorJson(error.getCode(), error.getMessage());
                function.put("error", errorJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    /**
     * Marks the start of resource validation; only device and build sections are attached.
     */
    void reportValidateResource(Context context) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create validate resource function
        JSONObject function = createFunctionJson(NXReportKeyValidateResource, NXReportKeyTypeCall);


        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO)
        );
    }


    /**
     * The only result field is an optional error, so an empty function object means validation
     * reported no error.
     */
    void reportValidateResourceResult(Context context, NXPatcher.Error error) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create validate resource function
        JSONObject function = createFunctionJson(NXReportKeyValidateResource, NXReportKeyTypeResult);


        if (error != null) {
            try {
                JSONObject errorJson = createErrorJson(error.getCode(), error.getMessage());
                function.put("error", errorJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    /**
     * The start time and the previous-report time are set to the same instant, and the previous
     * size goes back to 0. The first speed sample therefore covers the interval from this call.
     */
    void reportDownloadStart(Context context) {
        setContextRef(context);

        // Reset download speed tracking
        _prevReportedTime = _downloadStartTime = System.currentTimeMillis();
        _prevReportedSize = 0;

        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create start download function
        JSONObject function = createFunctionJson(NXReportKeyStartDownload, NXReportKeyTypeCall);


        try {
            // The time_stamp set by createFunctionJson is replaced with _downloadStartTime. This
            // makes the reported start time exactly the baseline used for the speed and duration
            // figures.
            function.remove(NXReportKeyTimeStamp);
            function.put(NXReportKeyTimeStamp, _downloadStartTime);

            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO)
        );
    }


    /**
     * Only refreshes the stored context reference; no report is built or queued.
     */
    void reportFileDownloaded(Context context) {
        setContextRef(context);
    }


    /**
     * downloaded_byte comes from the last saveDownloadSizeReal call, not from any parameter.
     * statesCopy is placed at the top level of the body, beside "function" rather than inside it.
     */
    void reportDownloadResult(Context context, int patchVersion, JSONArray statesCopy, NXPatcher.Error error) {
        setContextRef(context);

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryLog);

        // Create start download function
        JSONObject function = createFunctionJson(NXReportKeyStartDownload, NXReportKeyTypeResult);


        try {
            function.put("downloaded_byte", _downloadedByteReal);
            function.put("patch_version", patchVersion);

            if (error != null) {
                JSONObject errorJson = createErrorJson(error.getCode(), error.getMessage());
                function.put("error", errorJson);
            }

            if (statesCopy != null) {
                reportBody.put("states", statesCopy);
            }

            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );

        // This is the average over the whole download, in bytes per millisecond. For example,
        // 5,000,000 bytes over 2,000 ms gives 2,500. A zero duration leaves the speed at 0 instead
        // of dividing by zero.
        long curTime = System.currentTimeMillis();
        double downloadSpeed = 0; // bytes per millisecond
        long duration = curTime - _downloadStartTime;

        if (duration != 0) {
            downloadSpeed = _downloadedByteReal / (double)duration;
        }


        // An error object whose code is 0 counts as success. The else branch runs only with a
        // non-null error, so reading getCode there is always valid.
        if (error == null || error.getCode() == 0) {
            // success case send success event keys.
            NXPatcherNXLog.getInstance().sendDownloadCompleteEventKeys(0, downloadSpeed);
        } else {
            // fail case send fail event keys.
            NXPatcherNXLog.getInstance().sendDownloadFailedNXLog(error.getCode(), downloadSpeed);
        }
    }


    /**
     * The speed covers only the interval since the previous call, in bytes per second. For
     * example, 3,000,000 new bytes over 1,500 ms gives 2,000,000. The baseline moves forward
     * before the speed is tested, so an interval with no progress is dropped and its time is not
     * carried into the next sample. With isLast set, whole-download duration and size are added as
     * well.
     */
    void reportDownloadSpeed(boolean isLast) {
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryDownloadSpeed);

        long curTime = System.currentTimeMillis();
        float download_duration = curTime - _prevReportedTime;
        float downloaded_size = _downloadedByteReal - _prevReportedSize;

        _prevReportedTime = curTime;
        _prevReportedSize = _downloadedByteReal;

        float download_duration_sec = download_duration / 1000.f;
        // A non-positive duration or size gives a speed of 0, and then nothing is queued.
        float download_speed = ((download_duration_sec) > 0 ? (downloaded_size / download_duration_sec) : 0); // Byte Per Sec

        if (download_speed > 0) {
            try {
                reportBody.put("time_stamp", curTime);
                reportBody.put("download_speed", download_speed);

                // Country and market code are copied straight into the body. DEVICE_INFO is not
                // requested below, so these two values are the only device data sent.
                if (_deviceInfo != null) {
                    reportBody.put("country", _deviceInfo.getCountry());
                    reportBody.put("market_code", _deviceInfo.getMarket());
                }

                if (isLast) {
                    reportBody.put("download_duration", (curTime - _downloadStartTime));
                    reportBody.put("download_size", _downloadedByteReal);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The download_speed key marks this body, so sendReportInQueue adds cdn_url and cdn_ip
            // when the body is sent, not when it is created.
            sendReport(
                    reportBody,
                    EnumSet.of(ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
            );
        }
    }


    /**
     * An empty errorMessage makes createErrorBody return null, and the method returns with nothing
     * queued. The sdk config snapshot is built either way.
     */
    void reportError(String errorMessage, String errorStackTrace) {
        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        JSONObject sdk = createConfigJson();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryError);

        // Create error report
        JSONObject function = createFunctionJson(NXReportKeyError, "result");
        JSONObject error = createErrorBody(errorMessage, errorStackTrace);


        if (error == null)
            return;

        try {
            function.put(NXReportKeyError, error);
            reportBody.put(NXReportKeyFunction, function);
            reportBody.put(NXReportKeySDK, sdk);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    /**
     * Stores a running total, not an increment; the speed and result reports read the most recent
     * value.
     */
    void saveDownloadSizeReal(long downloadedByte) {
        this._downloadedByteReal = downloadedByte;
    }


    /**
     * Without a live context the report is dropped. Device status is refreshed directly. The
     * sections are attached inside the network callback, so they reflect the refreshed network
     * status, and the context is read again there. The report object is captured by the callback,
     * so callers should not change it after this call.
     */
    private void sendReport(final JSONObject report, final Set<ReportInformation> information) {
        if (getContext() != null) {
            if (!checkInitializeComplete()) init(getContext());

            _deviceInfo.setCurrentDeviceStatus(getContext());
            _networkInfo.setCurrentNetworkStatus(getContext(), new ICheckIPAddressHandler() {
                @Override
                public void onResult() {
                    setInformationToReportBody(report, information);

                    saveReportDataToQueue(getContext(), report);
                    activateSendReportScheduler();
                }
            });
        }
    }


    /**
     * Passed to setCurrentNetworkStatus. sendReport does all of its queuing work inside onResult.
     */
    public interface ICheckIPAddressHandler {
        void onResult();
    }


    /**
     * Ids are millisecond timestamps, raised past any id still queued, and the check runs before
     * the new id is offered. So the queue holds at most 51 ids: at 50 nothing is dropped and the
     * offer makes 51; at 51 the largest, newest queued id and its stored data are removed before
     * the new one is added. The oldest unsent reports are kept.
     */
    private synchronized void saveReportDataToQueue(Context context, JSONObject report) {
        // If an id is already queued it is raised by one until free. For example, two reports in
        // the same millisecond T get T and T+1.
        long reportId = System.currentTimeMillis();
        while (reportIDQueue.contains(reportId)) {
            reportId++;
        }

        try {
            // save report to queue
            if (reportIDQueue.size() > MAX_REPORT_ID_QUEUE_SIZE) {
                // drop the newest queued id and its stored report data.
                Long removeId = Collections.max(reportIDQueue);
                reportIDQueue.remove(removeId);
                NXFileManager.popReportDataByReportID(context, removeId);
            }

            // The id is offered before its data is saved. Both this method and
            // getReportDataInQueue are synchronized on the instance, so the scheduler cannot poll
            // in between.
            reportIDQueue.offer(reportId);
            NXFileManager.saveReportJsonWithReportID(context, reportId, report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the queue is empty. Any exception is printed and also yields null; by then
     * the id has already been polled from the queue.
     */
    private synchronized JSONObject getReportDataInQueue() {
        if (reportIDQueue != null) {
            try {
                Long reportId = reportIDQueue.poll();
                if (reportId != null) {
                    return NXFileManager.popReportDataByReportID(_contextRef.get(), reportId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * @return boolean : true if a queued report was sent, false if there was none to send
     */
    private boolean sendReportInQueue() {
        // Returns false both for an empty queue and for a polled body without log_type. The REPEAT
        // handler treats either case as "nothing left" and goes idle until the next START. Every
        // body built here gets a log_type from setLogTypeToBody.
        JSONObject reportData = getReportDataInQueue();

        if (reportData != null) {
            if (reportData.has("download_speed")) {
                setCdnInformationToBody(reportData);
            }
        }

        // have data need send when has the key(log_type)
        if (reportData != null && reportData.has(NXReportKeyLogType)) {
            // The return value of sendRequest is not checked. true means a request was issued, not
            // that the server accepted it.
            NXNetwork.sendRequest(getContext(), NXNetwork.Methods.POST, REPORT_API_URL, reportData, null);
            return true;
        }

        return false;
    }


    /*
        Report Scheduler Handling
        Starting the scheduler sends queued reports one per interval until the queue is empty;
        a start message while already running is ignored.
     */
    private void activateSendReportScheduler() {
        NXLog.d("activateSendReportScheduler");

        // Callers on any thread only post a message. Starting and sending happen on the
        // scheduler's own thread.
        getReportSendScheduler().sendEmptyMessage(MESSAGE_SCHEDULER_START);
    }


    /**
     * Clears any pending REPEAT, so nothing more is sent until another START arrives.
     */
    private void stopSendReportScheduler() {
        getReportSendScheduler().sendEmptyMessage(MESSAGE_SCHEDULER_STOP);
    }


    /**
     * isSchedulerActivate changes only in the constructor and in handleMessage, which runs on this
     * handler's looper thread, so no locking is needed.
     */
    private class ReportScheduler extends Handler {
        private boolean isSchedulerActivate;

        boolean isSchedulerActivate () {
            return this.isSchedulerActivate;
        }

        void inactivateScheduler() {
            this.isSchedulerActivate = false;
        }

        void activateScheduler() {
            this.isSchedulerActivate = true;
        }


        ReportScheduler(Looper looper) {
            super(looper);

            inactivateScheduler();
        }


        /**
         * Works as a small state machine: START while idle becomes active and sends REPEAT at
         * once. Each REPEAT sends one report and reposts itself after SEND_REPORT_INTERVAL, or
         * goes idle. For example, three queued reports go out at 0, 1000 and 2000 ms, and at 3000
         * ms the empty queue makes the scheduler idle.
         */
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case MESSAGE_SCHEDULER_START:
                        // Ignoring START while active prevents a second REPEAT chain, which would
                        // double the send rate.
                        if (!isSchedulerActivate()) {
                            activateScheduler();
                            sendEmptyMessage(MESSAGE_SCHEDULER_REPEAT);
                        }
                        break;

                case MESSAGE_SCHEDULER_STOP:
                        if (isSchedulerActivate()) {
                            inactivateScheduler();
                            removeMessages(MESSAGE_SCHEDULER_REPEAT);
                        }
                        break;

                case MESSAGE_SCHEDULER_REPEAT:
                        if (sendReportInQueue()) {
                            // if report data may remain, repeat after the send interval.
                            sendEmptyMessageDelayed(MESSAGE_SCHEDULER_REPEAT, SEND_REPORT_INTERVAL);
                        } else {
                            // Going idle lets the START from the next sendReport begin a fresh
                            // chain.
                            inactivateScheduler();
                        }

                        break;

                default:
                        break;

            }
        }
    }


    /**
     * Before init has run, marketGameId and sdkVersion are null. JSONObject.put with a null value
     * leaves those keys out of the body.
     */
    private JSONObject createBasicReportBody() {
        JSONObject reportBody = new JSONObject();

        try {
            reportBody.put("session_id", sessionId);
            reportBody.put("market_game_id", marketGameId);
            reportBody.put("sdk_ver", sdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reportBody;
    }


    /**
     * Returns null when no context was ever stored or the weak reference has been cleared.
     */
    private Context getContext() {
        if (_contextRef != null && _contextRef.get() != null) {
            return _contextRef.get();
        }

        return null;
    }


    /**
     * A null argument keeps the previous reference. Only the application context is kept, and
     * weakly, so no activity is held by this singleton.
     */
    private void setContextRef(Context context) {
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            _contextRef = new WeakReference<>(applicationContext);
        }
    }


    /**
     * A section is added only when it was requested and its info object exists. Missing objects
     * are skipped quietly rather than failing the report.
     */
    private void setInformationToReportBody(JSONObject target, Set<ReportInformation> information) {
        if (information.contains(ReportInformation.DEVICE_INFO)) {
            if (_deviceInfo != null) {
                setDeviceInfoToBody(target);
            }
        }

        if (information.contains(ReportInformation.BUILD_INFO)) {
            if (_buildInfo != null) {
                setBuildInfoToBody(target);
            }
        }

        if (information.contains(ReportInformation.NETWORK_INFO)) {
            if (_networkInfo != null) {
                setNetworkInfoToBody(target);
            }
        }
    }


    /**
     * toJsonObject is read at the moment the callback runs, so the section holds the status set
     * just before by sendReport.
     */
    private void setDeviceInfoToBody(JSONObject target) {
        try {
            target.put(NXReportKeyDevice, _deviceInfo.toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setNetworkInfoToBody(JSONObject target) {
        try {
            target.put(NXReportKeyNetwork, _networkInfo.toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setBuildInfoToBody(JSONObject target) {
        try {
            target.put(NXReportKeyBuild, _buildInfo.toJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each key is written only when its value is non-empty, so a missing base URL or a failed
     * conversion leaves cdn_url or cdn_ip out.
     */
    private void setCdnInformationToBody(JSONObject target) {
        String cdnUrl = NXPatcher.getPatchFileBaseUrl();
        String cdnIp = NXNetwork.convertIp(cdnUrl);

        try {
            if (!TextUtils.isEmpty(cdnUrl)) {
                target.put("cdn_url", cdnUrl);
            }

            if (!TextUtils.isEmpty(cdnIp)) {
                target.put("cdn_ip", cdnIp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setLogTypeToBody(JSONObject target, String logType) {
        // For example, the category "log" gives "nxpatcher.sdk.android-log". The value is never
        // empty, so log_type is always set, and sendReportInQueue requires that key before
        // sending.
        String logTypeValue = "nxpatcher.sdk.android" + "-" + logType;

        try {
            if (!TextUtils.isEmpty(logTypeValue)) {
                target.put(NXReportKeyLogType, logTypeValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every function object starts with name, type and the current time in milliseconds. Callers
     * then add their own fields or, as in reportDownloadStart, replace time_stamp.
     */
    private JSONObject createFunctionJson(String name, String type) {
        JSONObject function = new JSONObject();

        try {
            function.put("name", name);
            function.put("type", type);
            function.put(NXReportKeyTimeStamp, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return function;
    }


    /**
     * Code 0 is passed, so the error object has no code key. stack_trace is added only when
     * non-empty.
     */
    private JSONObject createErrorBody(String errorMessage, String errorStackTrace) {
        if (TextUtils.isEmpty(errorMessage))
            return null;

        JSONObject errorBody = createErrorJson(0, errorMessage);

        if (!TextUtils.isEmpty(errorStackTrace)) {
            try {
                errorBody.put("stack_trace", errorStackTrace);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return errorBody;
    }






    /**
     * Copies config getters under the report's own key names; for example,
     * getDownloadPausedMessage goes under download_continue_message and getMarketUrl under
     * google_url. NXPatcher.getConfig must not be null here.
     */
    private JSONObject createConfigJson() {
        JSONObject config = new JSONObject();

        NXPatcher.Config patcherConfig = NXPatcher.getConfig();

        try {
            config.put("auto_move_to_market", patcherConfig.getAutoMoveToMarket());
            config.put("app_id", patcherConfig.getAppId());
            config.put("allows_cellular", patcherConfig.getAllowCellular());
            config.put("concurrent_download", patcherConfig.getConcurrentNumber());
            config.put("download_completed_message", patcherConfig.getDownloadCompletedMessage());
            config.put("download_continue_message", patcherConfig.getDownloadPausedMessage());
            config.put("download_progress_message", patcherConfig.getDownloadProgressMessage());
            config.put("error_download_fail", patcherConfig.getDownloadFailedMessage());
            config.put("debug_mode", patcherConfig.isDebugMode());
            config.put("language", patcherConfig.getLanguage());
            config.put("texture_encoding_type", patcherConfig.getTextureFormat());
            config.put("quality_level", patcherConfig.getQualityLevel());
            config.put("streaming_assets_path", patcherConfig.getStreamingAssetsPath());
            config.put("storage_rate", patcherConfig.getStorageRate());
            config.put("use_new_api", patcherConfig.getUseNewApi());
            config.put("google_url", patcherConfig.getMarketUrl());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    private JSONObject createErrorJson(int code, String message) {
        JSONObject error = new JSONObject();

        try {
            // A code of 0 means "no code" and leaves the key out. message is always set, unless it
            // is null, in which case put leaves it out.
            if (code != 0) {
                error.put("code", code);
            }
            error.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return error;
    }


    /**
     * current_patch_version is added only when a download group map exists. The other three keys
     * are always written.
     */
    private JSONObject createDownloadInfoJson(NXPatcher.DownloadInformation downloadInfo) {
        JSONObject downloadInfoJson = new JSONObject();

        try {
            downloadInfoJson.put("total_download_size", createDownloadSizeJson(downloadInfo.getTotalDownloadSize()));
            downloadInfoJson.put("current_download_size", createDownloadSizeJson(downloadInfo.getCurrentDownloadSize()));

            if (downloadInfo.getDownloadGroup() != null) {
                downloadInfoJson.put("current_patch_version", createPatchVersionJson(downloadInfo.getDownloadGroup()));
            }

            downloadInfoJson.put("target_patch_version", downloadInfo.getTargetPatchVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return downloadInfoJson;
    }


    /**
     * Copies four counters (total and downloaded bytes, total and downloaded file counts), one
     * pair for bytes and one for files.
     */
    private JSONObject createDownloadSizeJson(NXPatcherDownloadSize size) {
        JSONObject downloadSizeInfo = new JSONObject();

        try {
            downloadSizeInfo.put("total_byte", size.getTotalByte());
            downloadSizeInfo.put("total_file_count", size.getTotalFileCount());
            downloadSizeInfo.put("downloaded_byte", size.getDownloadedByte());
            downloadSizeInfo.put("downloaded_file_count", size.getDownloadedFileCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return downloadSizeInfo;
    }


    /**
     * Each group becomes its own single-key object, so {"a":3,"b":5} becomes [{"a":3},{"b":5}], in
     * the order the map iterates its keys.
     */
    private JSONArray createPatchVersionJson(Map<String, Integer> patchVersion) {
        JSONArray patchVersionList = new JSONArray();

        try {
            for (String groupName : patchVersion.keySet()) {
                JSONObject patchVersionInfo = new JSONObject();

                patchVersionInfo.put(groupName, patchVersion.get(groupName));
                patchVersionList.put(patchVersionInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return patchVersionList;
    }


    /**
     * Returns without reporting when the map is null or empty, or when no file of the EVE group is
     * in DownloadFail state. Files from other groups, or in other states, are ignored.
     */
    public void reportEveErrorResult(Map<String, NXPatcher.File> files, int patchVersion) {
        if (files == null || files.size() == 0) {
            return;
        }

        List<String> failedList = new ArrayList<String>();

        for (NXPatcher.File file: files.values()) {
            if (file.getGroupName().equals(NXPatcher.EVE_RESOURCE_GROUP_NAME) &&
                    file.getFileState() == NXPatcherFile.FileState.DownloadFail) {
                failedList.add(file.getPath());
            }
        }

        if (failedList.size() == 0) {
            return;
        }

        // Create basic report
        JSONObject reportBody = createBasicReportBody();
        setLogTypeToBody(reportBody, NXReportLogTypeCategoryError);

        // Create eve error function
        JSONObject function = createFunctionJson("eve_error", "result");

        JSONArray failedPaths = new JSONArray();
        for (String path: failedList) {
            failedPaths.put(path);
        }

        try {
            function.put("patch_version", patchVersion);
            // The path array is stored as JSON text, not as an array. Two paths a and b become the
            // string "[\"a\",\"b\"]".
            function.put("files", failedPaths.toString());

            reportBody.put(NXReportKeyFunction, function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendReport(
                reportBody,
                EnumSet.of(ReportInformation.DEVICE_INFO, ReportInformation.BUILD_INFO, ReportInformation.NETWORK_INFO)
        );
    }


    private static class LazyHolder {
        static final NXReport INSTANCE = new NXReport();
    }


    /**
     * Used in EnumSets to tell sendReport which sections to attach to a report.
     */
    private enum ReportInformation {
        DEVICE_INFO,
        NETWORK_INFO,
        BUILD_INFO,
    }
}
