/*
 * Runs an on-device resource patching flow through static entry points that all share one set of
 * static fields. init requests version data from the server, falling back to a static endpoint
 * plus a group endpoint, then downloads patch data and prunes stale files. checkBuild compares
 * build numbers, checkResource and checkPatchVersion compute per-group patch status, and
 * validateResource verifies every file; most of this work runs on one background handler thread.
 * startDownload checks status, storage and network, saves the file list and progress baselines,
 * then starts and binds a download service whose callbacks update the shared DownloadInformation
 * and forward to the caller's handler. On success a background task records file hashes and moves
 * downloaded files from temporary to stable locations. The intended call order is setConfig, init,
 * checkBuild, checkResource, then startDownload, and a shared busy flag makes most checks that
 * arrive while another one runs return without any callback.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.callalin.pub.bar.util.NXApplicationUtil;
import com.callalin.pub.bar.util.NXPatcherNXLog;
import com.callalin.pub.bar.util.NXReflection;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one version, patch, status and progress state per process.
 * The nested status and information classes read these outer fields directly instead of holding
 * copies.
 */
public class NXPatcher {

    /**
     * Only wrappedCheckVersion ever creates this, and it creates it empty. Its getters read the
     * static download and status fields when they are called, so this one instance always reflects
     * the latest check or download.
     */
    @Deprecated
    private static PatchInformation _patchInfo;
    /**
     * Byte and file counts for the current check or download. analyzeResource and checkResource
     * replace it, the service's onProgress updates it in place, startDownloadInternal may create
     * it while resuming, and initializeClassVariable and removeAllPatchData set it to null.
     */
    private static DownloadInformation _downloadInformation;

    /**
     * Added to the group set whenever checkResource runs with containDefault set, and by
     * checkPatchVersion when explicit groups are passed.
     */
    static String DEFAULT_GROUP_NAME = "default";
    /**
     * Added together with the default group in checkResource, so its files are analyzed and
     * downloaded with the default ones. downloadPatchData fetches its data through
     * downloadEveResourceData after the main patch data.
     */
    static String EVE_RESOURCE_GROUP_NAME = "nxpatch_eve";

    /**
     * Replaced by setConfig, or created on first read by getConfig. init reads it for the debug
     * toast and loadSdkConfig writes into it, so setConfig must come before init for the caller's
     * settings to be the ones that get updated.
     */
    private static Config _config;
    /**
     * Creates a default Config lazily on first access. Its constructor also reads the system debug
     * property, so the first read decides systemDebug for that instance.
     */
    public static Config getConfig() {
        if (_config == null) {
            _config = new Config();
        }

        return _config;
    }
    /**
     * Finishes a successful download. On a background thread it records hashes, prunes files and
     * moves the downloaded groups from temporary to stable storage, and it returns a map from
     * relative path to absolute resource path. On the main thread it then notifies the handler and
     * releases the service.
     */
    private static class OnCompleteAsyncTask extends AsyncTask<Void, Void, Map<String, String>> {
        protected Map<String, String> doInBackground(Void... params) {
            // A null result still reaches onPostExecute, which clears the group set and passes the
            // null map to a live handler as the completed file list.
            if (_contextRef == null || _contextRef.get() == null) {
                return null;
            }

            Context ctx = _contextRef.get();

            // This is the same set object that onPostExecute clears later. doInBackground always
            // finishes before onPostExecute starts, so the loop below still sees every group.
            Set<String> group = _downloadingGroupList;
            // Removes the persisted downloading-group record and download file list, because the
            // download they describe has ended.
            NXFileManager.deleteDownloadingGroupName(ctx);
            NXFileManager.deleteDownloadFilesInfo(ctx);

            // _patch is null after initializeClassVariable or removeAllPatchData, so the patch
            // saved by StartDownloadAsyncTask is reloaded. Both calls pass true, so the reload
            // reads the same stored copy that was written when the download started.
            if (_patch == null) {
                _patch = (Patch) NXFileManager.loadPatch(ctx, true);
            }
            // Maps each group name to that group's table of relative path to File.
            Map<String, Map<String, File>> files = _patch.getFiles();
            NXLog.i(String.format("Download Complete , Downloaded Group is %s", group));

            // 다운로드 완료된 파일 목록을 만든다.
            Map<String, File> allFiles = new HashMap<>();
            // Merges the file tables of the downloaded groups only. A group that is missing from
            // the patch is skipped. When two groups list the same path, the group that comes later
            // in set iteration wins.
            for (String groupName : group) {
                if (files.get(groupName) != null) {
                    allFiles.putAll(files.get(groupName));
                }
            }
            // Both maps are sized to the merged file count, since each path gets exactly one entry
            // in each.
            Map<String, String> hashMap = new HashMap<>(allFiles.size());
            Map<String, String> pathMap = new HashMap<>(allFiles.size());
            // For each file, hashMap feeds savePatchFilesHash, pathMap becomes the result for the
            // caller, and any copy of the file in the streaming assets path is deleted.
            for (String path : allFiles.keySet()) {
                File file = allFiles.get(path);
                hashMap.put(path, file.getHash());
                pathMap.put(path, NXFileManager.getResourceFilePath(ctx, path).getAbsolutePath());
                NXFileManager.deleteFileAlreadyInStreamingAssetsPath(ctx, file);
            }
            // Saves the hash for every downloaded path in one call, before the files are moved
            // into place below.
            NXFileManager.savePatchFilesHash(ctx, hashMap);

            // 활성화 상태에 있는 패치에서 사용하지 않는 파일을 삭제.
            deleteFilesNotInPatch(ctx);

            // The order here matters. The temporary patch becomes the stable one, then the
            // downloaded groups' temporary files move into the resource directory, and only after
            // that is the resource identifier checked against the moved files.
            NXFileManager.moveTempPatchToStable(ctx);
            NXFileManager.moveTempDownloadToResourceByGroupList(ctx, group);
            NXFileManager.checkResourceUUID(ctx);
            return pathMap;
        }

        /**
         * Runs on the main thread. The group set is cleared, the result goes only to a handler
         * whose context is still alive, and the service connection is then released.
         */
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            // 다운로드 완료 추적 이벤트 로깅
            invokeTrackingEventMethod("kNXPAdsEventDownloadComplete");

            // Empties the shared set. Because doInBackground captured this same object, its local
            // group also becomes empty at this point.
            _downloadingGroupList.clear();

            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _patcherDownloadHandler = null;
            }

            if (_patcherDownloadHandler != null) {
                finishDownload(result, _patcherDownloadHandler);
            }

            // Unregisters the progress callback before unbinding, so the service stops reporting
            // to _downloaderHandler. _binder is set to null whether or not it was bound.
            if (_binder != null) {
                _binder.unregisterProgressHandler();
            }
            _binder = null;

            // Unbinds with the shared connection object. This is the same instance
            // StartDownloadAsyncTask passed to bindService, and unbindService needs that exact
            // instance.
            if (_contextRef != null && _contextRef.get() != null) {
                _contextRef.get().unbindService(getDownloaderConnection());
            }
        }
    }

    /**
     * Persists what the download service needs on a background thread: the downloading versions,
     * the patch, and the ordered file list. Then, on the main thread, it saves progress baselines
     * and starts and binds the service. A null Error from doInBackground means all three writes
     * succeeded.
     */
    private static class StartDownloadAsyncTask extends AsyncTask<Void, Void, Error> {
        protected Error doInBackground(Void... params) {
            if (_contextRef == null || _contextRef.get() == null) {
                return Error.wrongFormat("Invalid Context");
            }

            Context ctx = _contextRef.get();

            // Lists the files in the order of getSortedDownloadFiles, which setDownloadFiles and
            // setFileList arrange, so the service receives them in that download order.
            List<File> downloadFiles = new ArrayList<>();
            for (String filePath : _patch.getSortedDownloadFiles()) {
                File file = _patch.getDownloadTargetFiles().get(filePath);
                downloadFiles.add(file);
            }

            // All three writes must succeed. The && short-circuits, so a failed write skips the
            // writes after it, and the task returns noSuchFileOrDirectory.
            if (NXSystemInfo.setPatchDownloadingVersions(ctx, _patch.getPatchVersion(), _downloadingGroupList)
                    && NXFileManager.savePatch(ctx.getApplicationContext(), _version.getPatch(), true)
                    && NXFileManager.saveDownloadFilesInfo(ctx, downloadFiles)) {
                NXLog.i("Download Files Saved (" + downloadFiles.size() + ")");
            } else {
                NXLog.e("Can't save download config file");
                return Error.noSuchFileOrDirectory();
            }

            return null;
        }

        protected void onPostExecute(Error error) {
            super.onPostExecute(error);

            // Starts the service only when a live context exists and no save error occurred.
            // Otherwise the save error, or a wrongFormat error with the text "Invalid Context",
            // goes to the handler.
            if (_contextRef != null && _contextRef.get() != null && error == null) {
                Context ctx = _contextRef.get();
                // Records the state at this start: the total bytes, the bytes and file count
                // already downloaded, and the handler's class name, each under a fixed key passed
                // to savePrevPatchInformation.
                Map<String, Object> prefMap = new HashMap<>();
                prefMap.put("com.callalin.pub.bar.patch.size_total", _downloadInformation.getTotalByte());
                prefMap.put("com.callalin.pub.bar.patch.size.prev", _downloadInformation.getDownloadedByte());
                prefMap.put("com.callalin.pub.bar.patch.count.prev", _patch.getDownloadedFileCount());
                prefMap.put("com.callalin.pub.bar.patch.handler.class.name", _patcherDownloadHandler.getClass().getName());
                NXFileManager.savePrevPatchInformation(ctx, prefMap);

                Intent downloadServiceIntent = new Intent(ctx, NXPatcherDownloadService.class);
                try {
                    // From Android O onward a service started from the background must be started
                    // with startForegroundService. Older releases use the plain startService call.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        ctx.startForegroundService(downloadServiceIntent);
                    } else {
                        ctx.startService(downloadServiceIntent);
                    }
                    // Flag 0 binds without BIND_AUTO_CREATE, because the service was started just
                    // above. Once bound, onServiceConnected registers the progress handler and
                    // calls start().
                    ctx.bindService(downloadServiceIntent, getDownloaderConnection(), 0);
                    // Marks that a download has started since the last analysis. analyzeResource
                    // clears the flag, and while it is set startDownloadInternal re-analyzes the
                    // persisted groups before starting again.
                    _oldAnalyzing = true;
                } catch (Exception e) {
                    finishDownloadWithError(new Error(Error.CodeDownloadsFail, e.getLocalizedMessage()), _patcherDownloadHandler);
                }
            } else if (error != null) {
                finishDownloadWithError(error, _patcherDownloadHandler);
            } else {
                finishDownloadWithError(Error.wrongFormat("Invalid Context"), _patcherDownloadHandler);
            }
        }
    }

    /**
     * When the binder is already bound, stop() is called on it directly. Otherwise this binds to
     * the service with the DOWNLOAD_STOP action on the intent, through the application context and
     * with flag 0, so the service is not created if it is not running.
     */
    private static class StopDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            if (_binder != null) {
                _binder.stop();
            } else {
                if (_contextRef != null && _contextRef.get() != null) {
                    Context ctx = _contextRef.get();
                    Intent downloadServiceIntent = new Intent(ctx, NXPatcherDownloadService.class);
                    downloadServiceIntent.setAction("com.callalin.pub.bar.action.DOWNLOAD_STOP");
                    ctx.getApplicationContext().bindService(downloadServiceIntent, getDownloaderConnection(), 0);
                }
            }

            return null;
        }
    }

    /**
     * Groups being downloaded. analyzeResource fills it, startDownloadInternal reloads it from
     * storage, and stopDownloadInternal and OnCompleteAsyncTask clear it. PatchStatus compares it
     * with the requested groups to decide on Downloading, and initializeClassVariable replaces it
     * with a new set.
     */
    private static Set<String> _downloadingGroupList = new HashSet<>();
    /**
     * @deprecated in favor of {@link IDownloadHandler}.
     */
    @Deprecated
    public interface IDownloadResultHandler extends IInternalDownloadHandler {

        /**
         * @deprecated
         */
        void onProgress(PatchInformation patchInfo);

        /**
         * @deprecated
         */
        void onComplete(Map<String, String> patchedFileList);

        /**
         * @deprecated
         */
        void onError(Error error, FilesInfo downloadFilesInfo);

        /**
         * @deprecated
         */
        void onStop();

        /**
         * @deprecated
         */
        void onDownloaded(String key, String value);
    }

    /**
     * An interface for download handling.
     */
    public interface IDownloadHandler extends IInternalDownloadHandler {

        /**
         * After the download begins, it is provided periodically to display download information.
         * @param downloadInfo DownloadInformation
         * @sa DownloadInformation
         */
        void onDownloadProgress(DownloadInformation downloadInfo);

        /**
         * Provides a result handler for when the download has completed, stopped or failed.
         * @param patchedFileLocations {@literal Map<String, String>} Parameter. Target Location information for download completion groups.
         * @param patchVersion The current update target version.
         * @param error If there is any error occured while downloading,
         *  contains detail of error.
         */
        void onComplete(Map<String, String> patchedFileLocations, int patchVersion, Error error);

        /**
         * Provide information about fully downloaded files.
         *
         * @param filePath relative path of downloaded files.
         * @param fileSrc file URI path of downloaded files.
         */
        void onFileDownloaded(String filePath, String fileSrc);
    }

    /**
     * Receives download callbacks. Its runtime type, IDownloadResultHandler or IDownloadHandler,
     * decides which callback methods are used. It is held strongly, but it is set to null whenever
     * _downloadContextRef has lost its context.
     */
    static private IInternalDownloadHandler _patcherDownloadHandler;
    /**
     * Held weakly, so the handler is dropped once its context is collected.
     */
    static private WeakReference<Context> _downloadContextRef;
    /**
     * True from a successful service start until the next analyzeResource completes. init can set
     * it only through StartDownloadAsyncTask.
     */
    static private boolean _oldAnalyzing = false;
    /**
     * Progress reaches the handler only while this is true. startDownloadInternal sets it from the
     * caller's context, and the service's onChangeAppState updates it later.
     */
    static private boolean _appForeground = true;
    /**
     * Log of foreground and background switches during one download. It is sent with every
     * download result report and reset to null just before a new download starts.
     */
    static private JSONArray _appStates = null;
    /**
     * Last size and count reported by the service's onProgress. initializeClassVariable resets
     * both to zero.
     */
    static private long _downloadedSize = 0;
    static private int _downloadedCount = 0;

    /**
     * Set by loadNativeLibrary, and true only when the xdelta3patcher library loaded without
     * error.
     */
    static private boolean _isXDeltaAvailable = false;

    /**
     * Handler for one background looper thread. Version checks, build checks, resource checks and
     * analysis are posted here, so they run one after another in the order they were posted.
     */
    static private Handler _checkVersionHandlerThread = null;

    /**
     * Creates and starts the thread on first use and reuses it afterwards. The thread is never
     * quit.
     */
    static private Handler getCheckVersionHandlerThread() {
        if (_checkVersionHandlerThread == null) {
            HandlerThread thread = new HandlerThread("com.callalin.pub.bar.versioncheck");
            thread.start();
            _checkVersionHandlerThread = new Handler(thread.getLooper());
        }

        return _checkVersionHandlerThread;
    }

    /**
     * Always holds an application context, because every assignment goes through
     * getApplicationContext first. Most public entry points refresh it from their context
     * argument.
     */
    static private WeakReference<Context> _contextRef = null;

    /**
     * Returns null before any entry point has stored a context, or after the stored one has been
     * collected.
     */
    public static Context getContext() {

        if (_contextRef == null || _contextRef.get() == null) {
            return null;
        }

        return NXPatcher._contextRef.get();
    }

    public static void setConfig(Config config) {
        _config = config;
    }

    public static boolean isXDeltaAvailable() {
        return _isXDeltaAvailable;
    }

    public static String getFilePath(Context context, String filePath) {
        return NXFileManager.getFilePath(context, filePath);
    }

    /**
     * Extracts the newest suitable OBB into the resource directory. It takes the highest number
     * found in a "main." .obb file name that is above the saved OBB version and not above the
     * app's build number. Example: saved version 5, build 12, files main.7.x.obb and
     * main.13.x.obb. The name splits on dots into "/main", "7", "x", "obb"; 7 is accepted, and 13
     * is rejected because it exceeds the build.
     */
    private static void unzipOBB(Context context) {
        java.io.File obbDir = context.getObbDir();
        if (obbDir == null || !obbDir.exists()) {
            return;
        }

        List<java.io.File> files = NXFileManager.getListFiles(obbDir);
        // Versions at or below the saved one are skipped, so a given OBB version is extracted at
        // most once.
        int savedObbVersion = NXFileManager.loadObbVersion(context);
        int obbVersion = 0;

        java.io.File obbFile = null;
        if (files != null && !files.isEmpty()) {
            for (final java.io.File file : files) {
                if (!file.getAbsolutePath().endsWith(".obb") || !file.getAbsolutePath().contains("/main.")) {
                    continue;
                }

                // Takes the file name from "/main." onward, so only the numeric tokens of the file
                // name are considered, not digits in the directory path.
                String fileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/main."));
                String[] tokens = fileName.split("\\.");
                for (String strVersion : tokens) {
                    if (!strVersion.matches("\\d+")) {
                        continue;
                    }

                    int tempVersion = Integer.parseInt(strVersion);
                    // Skips a token when it is lower than the best so far, not newer than the
                    // saved version, or above the installed build number. A token equal to the
                    // best so far replaces the chosen file with the later one.
                    if (tempVersion < obbVersion || tempVersion <= savedObbVersion  || NXSystemInfo.getBuildNumber(context) < tempVersion) {
                        continue;
                    }

                    obbVersion = tempVersion;
                    obbFile = file;
                }
            }
        }

        try {
            if (obbFile != null && obbFile.exists()) {
                // The version is saved before extraction, so an extraction that throws is not
                // attempted again for that version on the next init.
                NXFileManager.saveObbVersion(context, obbVersion);
                NXLog.i(String.format("v%d obb is unzipped.", obbVersion));
                unzipOBBFile(obbFile, NXFileManager.getResourceDirectoryPath(context));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams each zip entry into destDirectory through an 8 KB buffer. Directory entries are
     * created. A file entry is written only after ensureZipPathSafety accepts its canonical path;
     * the first entry that fails the check prints a stack trace and ends extraction, leaving
     * earlier entries on disk. Any other exception is rethrown wrapped in an IOException.
     */
    private static void unzipOBBFile(java.io.File sourceFile, java.io.File destDirectory) throws IOException {
        FileInputStream fileIn = new FileInputStream(sourceFile);
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(fileIn))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];

            while ((entry = zipIn.getNextEntry()) != null) {
                // entry.getName() may contain nested folders or ".." segments. The path is
                // resolved against destDirectory here and checked before any byte is written.
                java.io.File outputFile = new java.io.File(destDirectory, entry.getName());

                if (entry.isDirectory()) {
                    // It's a directory, so create it if it doesn't exist
                    outputFile.mkdirs();
                } else {
                    try {
                        // Runs only for file entries. Directory entries are created at 380 without
                        // this check.
                        ensureZipPathSafety(outputFile, destDirectory);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        int len;
                        // zipIn.read returns -1 at the end of the current entry, not the whole
                        // archive, so each pass of this loop copies exactly one entry.
                        while ((len = zipIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Wraps every failure, including IOExceptions, so callers catch a single IOException
            // type.
            throw new IOException(e);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. Example: with
     * destination /data/res and entry "../x", the output resolves to /data/x, which does not start
     * with /data/res, so the method throws.
     */
    private static void ensureZipPathSafety(java.io.File outputFile, java.io.File destDirectory) throws Exception {
        String outputDirPath = destDirectory.getCanonicalPath();
        String outputFilePath = outputFile.getCanonicalPath();

        if (!outputFilePath.startsWith(outputDirPath)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability. Output File: %s, Dest Dir: %s", outputFilePath, outputDirPath));
        }
    }

    /**
     * Whitespace-only text counts as empty. Example: "  " gives true.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    // region Deprecated Methods
    /**
     * Initializes the SDK, checks the build and checks whether there is an update to the device's resources.
     * The result is delivered to {@link ICheckVersionResultHandler#onResult(PatchInformation)}.
     * @param context Context
     */
    @Deprecated
    public static void checkVersion(final Context context, final ICheckVersionResultHandler handler) {
        // Runs the full chain of init, build check and resource check without file verification.
        checkVersion(context, false, handler);
    }

    /**
     * Checks whether there is an update to the device's resources.
     * You can specify the name of the group to use.
     * The result is delivered to {@link ICheckVersionResultHandler#onResult(PatchInformation)}.
     * @param context Context
     * @param groupName the string of group's name.
     */
    @Deprecated
    public static void checkVersion(Context context, String groupName, final ICheckVersionResultHandler handler) {
        checkVersion(context, groupName, false, handler);
    }

    /**
     * Initializes the SDK, checks the build and checks whether there is an update to the device's resources.
     * The result is delivered to {@link ICheckVersionResultHandler#onResult(PatchInformation)}.
     * @param context Context
     * @param needVerify whether the files are verified.
     */
    @Deprecated
    public static void checkVersion(final Context context, boolean needVerify, final ICheckVersionResultHandler handler) {
        // A null handler makes the call do nothing at all, not even init.
        if (handler == null) {
            return;
        }

        // Each stage starts only from the previous stage's success callback: init, then
        // checkBuild, then wrappedCheckVersion with useDefaultGroup true and no extra groups.
        init(context, new IPatcherInitHandler() {
            @Override
            public void onInitResult(boolean success, Error error) {
                if (!success) {
                    handler.onError(error);
                    return;
                }

                checkBuild(context, new ICheckBuildHandler() {
                    @Override
                    public void onCheckBuildResult(BuildStatus buildStatus, Error error) {
                        // Only an error stops the chain here. Every build status, including
                        // UpdateNeeded, goes on to the resource check.
                        if (error != null) {
                            handler.onError(error);
                            return;
                        }

                        wrappedCheckVersion(context, null, needVerify, true, handler);
                    }
                });
            }
        });
    }

    /**
     * Checks whether there is an update to the resources of a group.
     * The result is delivered to {@link ICheckVersionResultHandler#onResult(PatchInformation)}.
     * @param context Context
     * @param groupName the group name to check
     * @param needVerify whether the files are verified.
     */
    @Deprecated
    public static void checkVersion(Context context, String groupName, boolean needVerify, ICheckVersionResultHandler handler) {
        if (handler == null) {
            return;
        }

        // A null group name falls back to the full chain that starts with init, instead of a
        // single-group check.
        if (groupName == null) {
            checkVersion(context, needVerify, handler);
            return;
        }

        // A single named group is checked without the default groups (useDefaultGroup false) and
        // without calling init. If no version has been loaded yet, the check ends with
        // CodeInitMethodNotCalled.
        String[] groupNames = { groupName };
        wrappedCheckVersion(context, groupNames, needVerify, false, handler);
    }

    /**
     * Checks whether there is an update to the resources of the groups.
     * The result is delivered to {@link ICheckVersionResultHandler#onResult(PatchInformation)}.
     * @param context Context
     * @param groups The string array of group's name.
     */
    @Deprecated
    public static void checkVersion(Context context, String[] groups, final ICheckVersionResultHandler handler) {
        checkVersion(context, groups, false, handler);
    }

    /**
     * Checks whether there is an update to the resources of the groups.
     * The result is delivered to {@link ICheckVersionResultHandler#onResult(PatchInformation)}.
     * @param context Context
     * @param groups The string array of group's name.
     * @param needVerify whether the files are verified.
     */
    @Deprecated
    public static void checkVersion(Context context, String[] groups, boolean needVerify, ICheckVersionResultHandler handler) {
        if (handler == null) {
            return;
        }

        // Null groups fall back to the full chain that starts with init, the same way a null group
        // name does.
        if (groups == null) {
            checkVersion(context, needVerify, handler);
            return;
        }

        wrappedCheckVersion(context, groups, needVerify, false, handler);
    }

    /**
     * A handler for ProgressUpdate to check version.
     *
     * @deprecated Use {@link #checkResource(Context, ICheckResourceHandler)}.
     */
    @Deprecated
    public interface ICheckVersionResultHandler {

        /**
         * Provide information to users.
         * You can obtain numerical information such as total downloadInfo size information and downloaded file sizes from {@link PatchInformation}.
         *
         * @param patchInformation PatchInformation
         * @sa {@link PatchInformation}
         */
        void onResult(PatchInformation patchInformation);

        /**
         * This method may be invoked if there are any issues during the version check.
         * If there are any errors, call {@link Error#getMessage()} to determine error is occurred.
         *
         * @param error the exception error. the reason of error is represented by {@link Error#getMessage()}
         * @sa {@link Error}
         */
        void onError(Error error);


        /**
         * 리소스 확인 진행 상황.
         * @param count 현재 카운트
         * @param totalCount 전체 카운트
         *
         * @deprecated Use only for checkVersion
         */
        void onProgress(int count, int totalCount);
    }

    /**
     * Adapts the checkResource callbacks to the deprecated handler. Errors pass through, except
     * CodeInitMethodNotCalled, which gets a message pointing the caller to checkVersion. On
     * success the handler receives the shared PatchInformation, whose getters read the fields
     * checkResource has just set.
     */
    private static void wrappedCheckVersion(final Context context, String[] groups, final boolean needVerify, boolean useDefaultGroup, final ICheckVersionResultHandler handler) {

        NXPatcher.checkResource(context, groups, needVerify, useDefaultGroup, new ICheckResourceHandler() {
            @Override
            public void onCheckResourceResult(PatchStatus patchStatus, DownloadInformation downloadInformation, Error error) {
                if (error != null) {
                    // Swaps only the message. The code stays CodeInitMethodNotCalled, so callers
                    // that test the code see no difference.
                    if (error.getCode() == Error.CodeInitMethodNotCalled) {
                        Error ret = new Error(Error.CodeInitMethodNotCalled, "NXPatcher checkVersion Method has not been called. Please Call checkVersion first.");
                        handler.onError(ret);
                    } else {
                        handler.onError(error);
                    }

                    return;
                }

                // Created once and then reused by every later success. It holds no data of its
                // own.
                if (_patchInfo == null) {
                    _patchInfo = new PatchInformation();
                }

                handler.onResult(_patchInfo);
            }

            @Override
            public void onCheckResourceProgress(int count, int totalCount) {
                handler.onProgress(count, totalCount);
            }
        });
    }
    // endregion

    private static void analyzeResource(final Context context, final Set<String> group, final boolean needVerify, final PatchStatus patchStatus, final DownloadInformation downloadInformation, final ICheckResourceHandler handler) {
        // Posted even though checkResource already runs on this thread. The current message ends
        // and analysis runs as a later one, while _checkVersionInProgress stays true, so checks
        // posted in between return without a callback.
        getCheckVersionHandlerThread().post(new Runnable() {
            @Override
            public void run() {
                _patch.analyze(context, group, needVerify, new NXPatcherPatch.IAnalyzeProgressHandler() {
                    @Override
                    public void onProgress(int count, int totalCount) {
                        handler.onCheckResourceProgress(count, totalCount);
                    }

                    @Override
                    public void onComplete(long result) {
                        // Only for a positive result does the size and count already on disk
                        // become both the baseline and the current progress, so the
                        // current-session counters start at zero. Example: 300 of 1000 bytes on
                        // disk gives prev 300 and downloaded 300, with a current downloaded value
                        // of 0.
                        if (result > 0) {
                            downloadInformation.setPrevDownloadedByte(_patch.getDownloadedSize());
                            downloadInformation.setPrevDownloadedFileCount(_patch.getDownloadedFileCount());

                            downloadInformation.setDownloadedByte(_patch.getDownloadedSize());
                            downloadInformation.setDownloadedFileCount(_patch.getDownloadedFileCount());
                        }

                        // Totals are set after the baseline because setTotalByte subtracts
                        // _prevDownloadedByte when it is called. In the example above, the
                        // current-session total becomes 1000 minus 300, which is 700.
                        downloadInformation.setTotalByte(_patch.getTotalSize());
                        downloadInformation.setTotalFileCount(_patch.getTotalCount());

                        // Ends the resume state that StartDownloadAsyncTask set, because the
                        // target list has just been rebuilt from the files on disk.
                        _oldAnalyzing = false;

                        // A null map leaves the status as it was. An empty map means nothing needs
                        // downloading, so the groups are recorded at the patch version, their
                        // temporary files are moved into place, and the status becomes Latest.
                        Map<String, File> fileMap = _patch.getDownloadTargetFiles();
                        if (fileMap != null) {
                            if (fileMap.isEmpty()) {
                                NXFileManager.setTempPatchVersionAlreadyExistInPatch(context);
                                NXSystemInfo.setPatchDownloadingVersions(context, _patch.getPatchVersion(), group);
                                NXFileManager.moveTempDownloadToResourceByGroupList(context, group);
                                patchStatus.setStatus(Status.Patch.Latest);
                            } else {
                                // A Paused status from PatchStatus is kept, so callers can tell a
                                // resumable download from a fresh one. Any other status becomes
                                // UpdateNeeded.
                                if (patchStatus.getStatus() != Status.Patch.Paused) {
                                    patchStatus.setStatus(Status.Patch.UpdateNeeded);
                                }

                                // Persists the group list and adds the groups to the shared set.
                                // startDownloadInternal reloads the list from storage, and
                                // OnCompleteAsyncTask reads the set when the download finishes.
                                NXFileManager.saveDownloadingGroupList(context, group);
                                _downloadingGroupList.addAll(group);

                                // Passes every target key, so the download order becomes the map's
                                // key order with no file left out.
                                NXPatcher.setDownloadFiles(_patch.getDownloadTargetFiles().keySet().toArray(new String[0]));
                            }
                        }

                        // Publishes the results to the shared fields before notifying, so the
                        // handler and PatchInformation already see them inside the callback.
                        _patchStatus = patchStatus;
                        _downloadInformation = downloadInformation;

                        finishCheckResource(_patchStatus, _downloadInformation, null, handler);
                    }
                });
            }
        });
    }

    /**
     * checkResource delivers at most one result per call. A call skipped by the busy flag gets
     * none. This class does not move these callbacks to the main thread.
     */
    public interface ICheckResourceHandler {
        void onCheckResourceResult(PatchStatus patchStatus, DownloadInformation downloadInformation, Error error);

        void onCheckResourceProgress(int count, int totalCount);
    }

    /**
     * validateResource calls onValidateResourceProgress during full verification, and
     * onValidateResourceResult once with a null error on success.
     */
    public interface IValidateResourceHandler {
        void onValidateResourceProgress(int count, int totalCount);

        void onValidateResourceResult(Error error);
    }

    /**
     * Runs a verifying check of the default group only, through the deprecated path, so init must
     * have completed before this call.
     */
    public static void verifyResource(Context context, ICheckVersionResultHandler handler) {
        verifyResource(context, DEFAULT_GROUP_NAME, handler);
    }

    public static void verifyResource(Context context, String groupName, ICheckVersionResultHandler handler) {
        checkVersion(context, groupName, true, handler);
    }

    /**
     * SDK initialization.
     * you need to set up what the SDK needs to operate from the top. Failing to happen may result in an SDK usage exception error occurs.
     * If a debug mode is active, a Toast Message with the SDK version, app id and build information is shown.
     * @param context the top - level context, preferable Activity Context.
     * @param handler when the process is finished, handler is going to be called with the results. if the result is false, the error would be provided.
     *
     * NXPatcher.setConfig must be called before calling init method.
     */
    public static void init(Context context, final IPatcherInitHandler handler) {
        // Resets NXFileManager's default directory before anything else, even when handler is null
        // and the call then returns.
        NXFileManager.resetDefaultDirectory();
        if (handler == null) {
            return;
        }

        // A null context keeps the context stored by an earlier call. The version request below
        // reads _contextRef.
        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
        }

        // If another check holds the busy flag, init returns without calling the handler. Only one
        // of the finish methods clears the flag.
        if (_checkVersionInProgress) {
            return;
        }

        _checkVersionInProgress = true;

        // The libraries are loaded again on every init. Load failures are reported, not thrown.
        loadNativeLibrary();

        // Reporting and the optional debug toast need a live context. Both are skipped when no
        // context has been stored.
        if (_contextRef != null && _contextRef.get() != null) {
            NXReport.getInstance().init(_contextRef.get());
            NXReport.getInstance().reportInit(_contextRef.get());

            if (getConfig().isDebugMode()) {
                showDebugToast(_contextRef.get());
            }
        }

        // Shared by both start paths below. After a good version response it downloads the patch
        // data, removes resource files the patch no longer lists, and reports success. When the
        // response has no error but also no data, Error.build returns null, so the handler
        // receives false with a null error.
        final NXNetwork.CompleteHandler requestVersionHandler = new NXNetwork.CompleteHandler() {
            @Override
            public void onResult(NXResponse response) {
                if (response.getError() != null || response.getData() == null) {
                    finishInit(false, Error.build(_contextRef.get(), response.getStatus(), response.getError()), handler);
                    return;
                }

                // Runs only after requestVersion has set _version and _patch. Without a patch,
                // downloadPatchData reports createPatchDataFailed.
                downloadPatchData(_contextRef.get(), new NXPatcherPatch.CompleteDownloadPatchDataHandler() {
                    @Override
                    public void onComplete(Error error) {
                        if (error != null) {
                            finishInit(false, error, handler);
                            return;
                        }

                        // Pruning happens only after the patch data has loaded, because it keeps
                        // only the paths listed in _patch.
                        deleteFilesNotInPatch(_contextRef.get());
                        finishInit(true, null, handler);
                    }
                });
            }

        };

        // Downloader가 실행 중이면.
        if (NXPatcherDownloadService.isDownloading()) {
            // While the service is downloading, init stops it first. The version request then runs
            // only when onComplete carries CodeUserCanceled, which the service's onStop path
            // produces for an IDownloadHandler. This path skips loadSdkConfig and the OBB
            // extraction.
            stopDownload(context, new IDownloadHandler() {
                @Override
                public void onDownloadProgress(DownloadInformation information) {
                }

                @Override
                public void onComplete(Map<String, String> patchedFileList, int patchVersion, Error error) {
                    if (error != null && error.getCode() == Error.CodeUserCanceled) {
                        requestVersion(_contextRef.get(), requestVersionHandler);
                    }
                }

                @Override
                public void onFileDownloaded(String filePath, String fileSrc) {
                }
            });
            return;
        }

        // The config request is sent before the posted task, and nothing here waits for it, so its
        // values may arrive before or after the version response.
        loadSdkConfig();
        getCheckVersionHandlerThread().post(new Runnable() {
            @Override
            public void run() {
                // OBB extraction runs on the check thread before the version request, so the
                // extracted files exist before deleteFilesNotInPatch prunes against the new patch.
                unzipOBB(_contextRef.get());
                requestVersion(_contextRef.get(), requestVersionHandler);
            }
        });
    }

    /**
     * A failure to load either library is logged and reported, never thrown. Only the second
     * library's result is kept, in _isXDeltaAvailable.
     */
    static void loadNativeLibrary() {
        try {
            System.loadLibrary("patcher");
        } catch (UnsatisfiedLinkError e) {
            NXLog.w("Fail Load Library patcher");
            e.printStackTrace();
            NXReport.getInstance().reportError(e.getLocalizedMessage(), NXFileManager.getStackTrace(e));
        } catch (Exception e) {
            e.printStackTrace();
            NXReport.getInstance().reportError(e.getLocalizedMessage(), NXFileManager.getStackTrace(e));
        }

        try {
            System.loadLibrary("xdelta3patcher");
            _isXDeltaAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            NXLog.w("Fail Load Library xdelta3patcher");
            e.printStackTrace();
            _isXDeltaAvailable = false;
            NXReport.getInstance().reportError(e.getLocalizedMessage(), NXFileManager.getStackTrace(e));
        } catch (Exception e) {
            e.printStackTrace();
            _isXDeltaAvailable = false;
            NXReport.getInstance().reportError(e.getLocalizedMessage(), NXFileManager.getStackTrace(e));
        }
    }

    /**
     * A null context shows nothing. The values are read on the calling thread and only the toast
     * itself is posted to the main looper.
     */
    static void showDebugToast(final Context context) {

        if (context == null) {
            return;
        }

        // An app id set in Config takes priority over the one NXSystemInfo reads from the app.
        final String appId = NXPatcher.getConfig().getAppId() == null ? NXSystemInfo.getAppId(context) : NXPatcher.getConfig().getAppId();
        final int buildNumber = NXSystemInfo.getBuildNumber(context);
        final String buildVersion = NXSystemInfo.getBuildVersion(context);
        final String sdkVersion = NXSystemInfo.getSdkVersion();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String formatter = "SDK Version v%s\nAppID %s\nBuildNumber %s\nBuildVersion %s";
                String debugMessage = String.format(formatter, sdkVersion, appId, buildNumber, buildVersion);
                String message = "NXPatcher Debug Mode\n" + debugMessage;
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears the version, patch, statuses and progress before each version request, so stale
     * results cannot mix with the new response. The group set is replaced with a new object, so a
     * reference captured earlier, such as the one in OnCompleteAsyncTask, no longer matches this
     * field.
     */
    static void initializeClassVariable() {
        _version = null;
        _patch = null;
        _buildStatus = null;
        _patchStatus = null;
        _patchInfo = null;
        _downloadInformation = null;

        _downloadingGroupList = new HashSet<>();

        _oldAnalyzing = false;
        _appForeground = true;
        _appStates = null;

        _downloadedSize = 0;
        _downloadedCount = 0;
    }

    /**
     * On error, applies the values last saved in preferences. On success, saves the server config
     * and localized strings for the chosen language and then applies them. The language is
     * Config.language in lower case, or the system language code when that is blank.
     */
    private static void loadSdkConfig() {
        new NXRequest<>(_contextRef.get(), NXService.PATCH, NXServiceAPIPatch.SDK_CONFIG, NXNetwork.Methods.GET, null, new NXNetwork.CompleteHandler() {
            @Override
            public void onResult(NXResponse response) {
                if (response.getError() != null) {
                    getConfig().loadConfig();
                    return;
                }

                // Example: a Config language of "EN" is saved and looked up as "en", while null or
                // "  " uses NXSystemInfo.getLanguageCode().
                String language = isNullOrEmpty(getConfig().language) ? NXSystemInfo.getLanguageCode() : getConfig().language.toLowerCase();
                getConfig().loadConfig(response.getData(), language);

                NXPatcherLocalizationManager.loadLocalizedString(_contextRef.get(), response.getData(), language);
            }
        }).execute(_contextRef.get().getApplicationContext());
    }

    /**
     * Clears the shared state first, then posts a version check. On success with a patch, it
     * builds Version, Patch and BuildStatus before calling the handler. A response without a patch
     * and without an error is passed on as it is.
     */
    static void requestVersion(final Context context, final NXNetwork.CompleteHandler handler) {
        initializeClassVariable();

        new NXRequest<NXRequest.PatchCheckVersionBody>(context, NXService.PATCH, NXServiceAPIPatch.VERSION_CHECK, NXNetwork.Methods.POST, new NXRequest.PatchCheckVersionBody(), new NXNetwork.CompleteHandler() {
            @Override
            public void onResult(NXResponse response) {
                if (response.getError() == null) {
                    _version = new Version(context, response);
                    _patch = (Patch)_version.getPatch();
                    // When the response has no patch, the code continues below. With no error the
                    // caller still receives the response, and downloadPatchData later reports
                    // createPatchDataFailed.
                    if (_patch != null) {
                        _buildStatus = new BuildStatus(context, _version);
                        handler.onResult(response);
                        return;
                    }
                }

                // An error outside the known client-side codes switches to the static version
                // endpoint. Example: HTTP 500 with an unlisted code goes there, while any HTTP 400
                // never does.
                if (response.getError() != null && Error.isUndefinedServerError(response.getError().getCode(), response.getStatus())) {
                    requestStaticVersionData(context, handler);
                    return;
                }

                handler.onResult(response);
            }
        }).execute(context.getApplicationContext());
    }

    /**
     * Fetches static version data, then group data. _version is built from both bodies, and the
     * handler receives either the group response or the static request's failure.
     */
    static void requestStaticVersionData(final Context context, final NXNetwork.CompleteHandler handler) {
        new NXRequest<>(context, NXService.PATCH, NXServiceAPIPatch.STATIC_VERSION_CEHCK, NXNetwork.Methods.GET, null, new NXNetwork.CompleteHandler() {
            @Override
            public void onResult(NXResponse response) {
                if (response.getError() != null || response.getData() == null) {
                    handler.onResult(response);
                    return;
                }

                JSONObject data = response.getData();
                requestGroupVersionData(context, data, handler);
            }
        }).execute(context);
    }

    /**
     * staticReqResult is the body returned by the static request, kept so Version can be built
     * once the group request succeeds.
     */
    static void requestGroupVersionData(final Context context, final JSONObject staticReqResult, final NXNetwork.CompleteHandler handler) {
        new NXRequest<>(context, NXService.PATCH, NXServiceAPIPatch.GROUP, NXNetwork.Methods.GET, null, new NXNetwork.CompleteHandler() {
            @Override
            public void onResult(NXResponse response) {
                if (response.getError() == null && response.getData() != null) {

                    JSONObject data = response.getData();
                    NXLog.i("Static CheckVersion Response\n" + staticReqResult.toString());
                    NXLog.i("Group Response\n" + data.toString());

                    // Built only when the group request succeeded. On failure the handler receives
                    // the group error and _version stays null from initializeClassVariable.
                    _version = new Version(context, staticReqResult, data);
                    _patch = (Patch)_version.getPatch();

                    if (_patch != null) {
                        _buildStatus = new BuildStatus(context, _version);
                    }
                }

                handler.onResult(response);
            }
        }).execute(context);
    }

    /**
     * Downloads the main patch data, then the eve resource data. An error in the first step is
     * reported. An error in the second step is ignored, and success is reported.
     */
    static void downloadPatchData(Context context, NXPatcherPatch.CompleteDownloadPatchDataHandler handler) {
        if (_patch != null) {
            _patch.downloadPatchData(context, (error) -> {
                if (error != null) {
                    handler.onComplete(error);
                    return;
                }

                // eveError is not passed on, so the callers' success paths run even when the eve
                // data could not be fetched.
                _patch.downloadEveResourceData(context, (eveError) -> {
                    handler.onComplete(null);
                });
            });
        } else {
            handler.onComplete(Error.createPatchDataFailed());
        }
    }

    /**
     * Check the patch version of a default group, which determines whether the current patch version is the latest version.
     * The result is returned to {@link ICheckPatchVersionHandler}.
     *
     * @param context Context
     * @param handler Result handler
     */
    public static void checkPatchVersion(final Context context, final ICheckPatchVersionHandler handler) {
        checkPatchVersion(context, new String[] { DEFAULT_GROUP_NAME }, handler);
    }

    /**
     * Check the patch version of a group, which determines whether the current patch version is the latest version.
     * The result is returned to {@link ICheckPatchVersionHandler}.
     *
     * @param context Context
     * @param groupName Group Name
     * @param handler Result handler
     */
    public static void checkPatchVersion(Context context, String groupName, ICheckPatchVersionHandler handler) {
        // A null or empty group name does nothing, and the handler is never called.
        if (!TextUtils.isEmpty(groupName)) {
            checkPatchVersion(context, new String[] { groupName }, handler);
        }
    }

    /**
     * Check the patch version of a multiple group, which determines whether the current patch version is the latest version.
     * The result is returned to {@link ICheckPatchVersionHandler}.
     *
     * @param context Context
     * @param groups Group Name
     * @param handler Result handler
     */
    public static void checkPatchVersion(final Context context, final String[] groups, final ICheckPatchVersionHandler handler) {
        // A null handler returns before the context is stored or any request is made.
        if (handler == null) {
            return;
        }

        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
        }

        // While the service is downloading, reports Downloading at once with a null error and
        // makes no network request. This answer comes from the caller's thread, not the check
        // thread.
        if (NXPatcherDownloadService.isDownloading()) {
            PatchStatus patchStatus = new PatchStatus();
            patchStatus.setStatus(Status.Patch.Downloading);
            finishCheckPatchVersion(patchStatus, null, groups, handler);
            return;
        }

        getCheckVersionHandlerThread().post(new Runnable() {
            @Override
            public void run() {
                // A check already in progress makes this one return without a callback.
                if (_checkVersionInProgress) {
                    return;
                }

                _checkVersionInProgress = true;

                NXReport.getInstance().reportCheckPatchVersion(_contextRef.get(), groups);

                // Every run loads a fresh version. Both a request failure and a patch-data failure
                // are reported as status Error with the built error.
                requestVersion(_contextRef.get(), new NXNetwork.CompleteHandler() {
                    @Override
                    public void onResult(NXResponse response) {
                        if (response.getError() != null || response.getData() == null) {
                            Error error = Error.build(_contextRef.get(), response.getStatus(), response.getError());
                            PatchStatus patchStatus = new PatchStatus();
                            patchStatus.setStatus(Status.Patch.Error);
                            finishCheckPatchVersion(patchStatus, error, groups, handler);
                            return;
                        }

                        downloadPatchData(_contextRef.get(), (error) -> {
                            if (error != null) {
                                PatchStatus patchStatus = new PatchStatus();
                                patchStatus.setStatus(Status.Patch.Error);
                                finishCheckPatchVersion(patchStatus, error, groups, handler);
                                return;
                            }

                            // Explicit groups are checked together with the default group, while
                            // null groups check every group in the patch. Example: groups {"a"}
                            // gives {"default","a"}. The eve group is added only if the patch's
                            // own keys include it.
                            Set<String> targetGroups = new HashSet<>();
                            if (groups != null) {
                                targetGroups.add(DEFAULT_GROUP_NAME);
                                targetGroups.addAll(Arrays.asList(groups));
                            } else {
                                if (_patch == null) {
                                    _patch = (Patch)_version.getPatch();
                                }
                                targetGroups.addAll(_patch.getFiles().keySet());
                            }

                            // The final group list also goes to finishCheckPatchVersion, which
                            // reports the minimum installed patch version across those groups.
                            finishCheckPatchVersion(createPatchStatus(_contextRef.get(), targetGroups), null, targetGroups.toArray(new String[0]), handler);
                        });
                    }
                });
            }
        });
    }

    /**
     * Without a loaded version the status is Error. Otherwise the PatchStatus constructor compares
     * installed and downloading versions per group.
     */
    static PatchStatus createPatchStatus(Context ctx, Set<String> group) {
        if (_version == null) {
            PatchStatus status = new PatchStatus();
            status.setStatus(Status.Patch.Error);
            return status;
        }

        return new PatchStatus(ctx, _version, group);
    }

    /**
     * Checks whether the build version of the device is the latest version,
     * generating {@link ICheckBuildHandler} with the informative results of check.
     * If the SDK has not been initialized, {@link Error#sdkInitFirst()} is returned.
     *
     * @param context Context
     * @param handler Result handler
     */
    public static void checkBuild(final Context context, final ICheckBuildHandler handler) {
        // A null handler returns before any context is stored or anything is reported.
        if (handler == null) {
            return;
        }

        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
        }

        NXReport.getInstance().reportCheckBuild(_contextRef.get());

        // Runs on the check thread, so a build check posted right after init waits behind init's
        // posted OBB and version task.
        getCheckVersionHandlerThread().post(() -> {
            if (_checkVersionInProgress) {
                return;
            }

            _checkVersionInProgress = true;

            // Only a version request sets _version, so checkBuild before a successful init reports
            // sdkInitFirst with status Error.
            if (_version == null) {
                BuildStatus buildStatus = new BuildStatus();
                buildStatus.setStatus(Status.Build.Error);
                _buildStatus = buildStatus;
                finishCheckBuild(buildStatus, Error.sdkInitFirst(), handler);
                return;
            }

            // Compares the installed build number with the version's latest and minimum build
            // numbers. The rule is given on the BuildStatus constructor.
            BuildStatus buildStatus = new BuildStatus(_contextRef.get(), _version);

            // The market dialog appears only when autoMoveToMarket is on, the context passed in is
            // an Activity rather than the stored application context, and the build is not Latest.
            // The result is delivered from the dialog buttons, so _checkVersionInProgress stays
            // set until the user answers.
            if (getConfig().getAutoMoveToMarket() && (context instanceof Activity) && buildStatus.getStatus() != Status.Build.Latest) {
                ((Activity) context).runOnUiThread(() -> {
                    String title = NXPatcherLocalizationManager.getLocalizedString(context, "check_build_message", "New update is available.\\nPlease download the update.");
                    String okMessage = NXPatcherLocalizationManager.getLocalizedString(context, "check_build_ok", "Ok");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage(title);
                    // OK opens the market first and then finishes the check. The status is stored
                    // only at that point, so PatchInformation shows the previous build status
                    // while the dialog is open.
                    builder.setPositiveButton(okMessage, (dialog, id) -> {
                        NXSystemInfo.goToMarket(_contextRef.get());
                        _buildStatus = buildStatus;
                        finishCheckBuild(buildStatus, null, handler);
                        dialog.dismiss();
                    });

                    // Cancel is offered only for UpdateAvailable. For UpdateNeeded, with the
                    // dialog not cancelable and the back key ignored, OK is the only way out.
                    if (buildStatus.getStatus() == Status.Build.UpdateAvailable) {
                        String cancelMessage = NXPatcherLocalizationManager.getLocalizedString(context, "check_build_cancel", "Cancel");
                        builder.setNegativeButton(cancelMessage, (dialog, id) -> {
                            _buildStatus = buildStatus;
                            finishCheckBuild(buildStatus, null, handler);
                            dialog.dismiss();
                        });
                    }

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.setOnKeyListener((dialog, keyCode, event) -> {
                        // The back key finishes the check only for UpdateAvailable. Returning false
                        // leaves the key to its default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && buildStatus.getStatus() == Status.Build.UpdateAvailable) {
                            _buildStatus = buildStatus;
                            finishCheckBuild(buildStatus, null, handler);
                            dialog.dismiss();
                        }
                        return false;
                    });
                    alert.show();
                });
                return;
            }

            _buildStatus = buildStatus;
            finishCheckBuild(buildStatus, null, handler);
        });
    }

    /**
     * All four public overloads pass containDefault true, so the default and eve groups are always
     * included in the check.
     */
    public static void checkResource(Context context, ICheckResourceHandler handler) {
        NXLog.i("resource checking will start.");
        checkResource(context, null, false, true, handler);
    }

    public static void checkResource(Context context, boolean needVerify, ICheckResourceHandler handler) {
        NXLog.i("resource checking will start with verification(" + needVerify + ").");
        checkResource(context, null, needVerify, true, handler);
    }

    public static void checkResource(Context context, String[] groups, ICheckResourceHandler handler) {
        NXLog.i("resource checking will start with groups");
        checkResource(context, groups, false, true, handler);
    }

    public static void checkResource(Context context, String[] groups, boolean needVerify, ICheckResourceHandler handler) {
        NXLog.i("resource checking will start with groups with verification(" + needVerify + ").");
        checkResource(context, groups, needVerify, true, handler);
    }

    /**
     * A null handler returns before anything runs. The check itself runs on the check thread.
     */
    private static void checkResource(final Context context, final String[] groups, final boolean needVerify, final boolean containDefault, final ICheckResourceHandler handler) {
        if (handler == null) {
            return;
        }

        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
        }

        NXReport.getInstance().reportCheckResource(_contextRef.get(), needVerify, groups);
        // Validates in this order: SDK initialized, requested groups not already downloading,
        // patch present, service idle, every group name known. It then answers Latest directly or
        // runs a full analysis.
        getCheckVersionHandlerThread().post(new Runnable() {
            @Override
            public void run() {
                // A check already in progress makes this one return without a callback.
                if (_checkVersionInProgress) {
                    return;
                }

                // sdkInitFirst is reported without setting the busy flag, and finishCheckResource
                // clears it anyway.
                if (_version == null) {
                    PatchStatus patchStatus = new PatchStatus();
                    patchStatus.setStatus(Status.Patch.Error);
                    _patchStatus = patchStatus;
                    finishCheckResource(_patchStatus, null, Error.sdkInitFirst(), handler);
                    return;
                }

                if (_patch == null) {
                    _patch = (Patch) _version.getPatch();
                }

                // The flag is set only after the init check, so the early sdkInitFirst return
                // never holds it.
                _checkVersionInProgress = true;

                Set<String> group = new HashSet<>();
                if (containDefault) {
                    group.add(DEFAULT_GROUP_NAME);
                    group.add(EVE_RESOURCE_GROUP_NAME);
                }

                if (groups != null) {
                    group.addAll(Arrays.asList(groups));
                }

                // Keeps the previous totals, because a download that is already running still
                // counts against them. They are reused only in the Downloading answer below.
                long prevDownloadedByte = 0;
                int prevDownloadedFileCount = 0;
                long totalByte = 0;
                int totalFileCount = 0;

                if (_downloadInformation != null) {
                    prevDownloadedByte = _downloadInformation.getPrevDownloadedByte();
                    prevDownloadedFileCount = _downloadInformation.getPrevDownloadedFileCount();
                    totalByte = _downloadInformation.getTotalByte();
                    totalFileCount = _downloadInformation.getTotalFileCount();
                }

                // Computes the status over the full group set, including the default and eve
                // groups when containDefault is set.
                PatchStatus patchStatus = createPatchStatus(_contextRef.get(), group);
                DownloadInformation downloadInformation = new DownloadInformation();
                // Only explicitly requested groups appear in getDownloadGroup, each with its
                // installed patch version. The default groups are not listed.
                if (groups != null) {
                    for (String groupName : groups) {
                        downloadInformation.addDownloadGroupInfo(groupName, NXSystemInfo.getPatchVersion(_contextRef.get(), groupName));
                    }
                }
                downloadInformation.setTargetPatchVersion(_patch.getPatchVersion());

                // Downloading means the service is busy with exactly this group set. The previous
                // totals are returned with downloaderBusy.
                if (patchStatus.getStatus() == Status.Patch.Downloading) {
                    NXLog.i("requested group is already downloading");

                    downloadInformation.setPrevDownloadedFileCount(prevDownloadedFileCount);
                    downloadInformation.setPrevDownloadedByte(prevDownloadedByte);
                    downloadInformation.setTotalFileCount(totalFileCount);
                    downloadInformation.setTotalByte(totalByte);

                    _patchStatus = patchStatus;
                    _downloadInformation = downloadInformation;

                    finishCheckResource(_patchStatus, _downloadInformation, Error.downloaderBusy(), handler);
                    return;
                }

                // Replaces _patch with the version's patch. A null patch here ends the check with
                // unregisteredPatchVersion.
                _patch = (Patch)_version.getPatch();
                if (_patch == null) {
                    patchStatus.setStatus(Status.Patch.Error);
                    _patchStatus = patchStatus;
                    finishCheckResource(_patchStatus, null, Error.unregisteredPatchVersion(), handler);
                    return;
                }

                // The service is busy with a different group set, so there is no status or
                // information, only downloaderBusy.
                if (NXPatcherDownloadService.isDownloading()) {
                    NXLog.w("Downloader busy.");
                    finishCheckResource(null, null, Error.downloaderBusy(), handler);
                    return;
                }

                // Any unknown group name fails the whole check, with wrongGroupName for the first
                // unknown name in set iteration.
                for (String groupName : group) {
                    boolean isWrongGroup = !_patch.hasGroup(groupName);
                    if (isWrongGroup) {
                        NXLog.w("requested wrong group name - " + groupName);
                        patchStatus.setStatus(Status.Patch.Error);
                        _patchStatus = patchStatus;
                        finishCheckResource(_patchStatus, null, Error.wrongGroupName(groupName), handler);
                        return;
                    }
                }

                // lastest 상태일 때에만 이미 다 되어 있는 상태.
                if (patchStatus.getStatus() == Status.Patch.Latest && !needVerify) {
                    // Latest skips analysis only when a quick validation passes (third argument
                    // false, no progress handler). With needVerify set, or when this validation
                    // fails, the groups go through a full analysis.
                    boolean validatedPatch  = _patch.validate(_contextRef.get(), group, false, null);

                    if (validatedPatch) {
                        NXLog.i("requested group state is latest.");
                        _patchStatus = patchStatus;
                        _downloadInformation = downloadInformation;

                        finishCheckResource(_patchStatus, _downloadInformation, null, handler);
                        return;
                    }
                }

                // 나머지 경우는 analyzing 상태를 거쳐야 한다.
                analyzeResource(context, group, needVerify, patchStatus, downloadInformation, handler);
            }
        });
    }

    /**
     * Unlike the other checks, this one tests and sets _checkVersionInProgress on the caller's
     * thread. A null context keeps the stored one.
     */
    public static void validateResource(Context context, Config config, IValidateResourceHandler handler) {
        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
        }

        // A check already in progress makes this one return without a callback.
        if (_checkVersionInProgress) {
            return;
        }

        _checkVersionInProgress = true;

        NXReport.getInstance().reportValidateResource(_contextRef.get());

        // After the version and patch data load, every group in the patch is validated in full,
        // with progress reported. On failure the saved patch version map is deleted and
        // needPatchRecovery is returned.
        final NXNetwork.CompleteHandler requestVersionHandler = new NXNetwork.CompleteHandler() {
            @Override
            public void onResult(NXResponse response) {
                if (response.getError() != null || response.getData() == null) {
                    finishValidateResource(Error.build(_contextRef.get(), response.getStatus(), response.getError()), handler);
                    return;
                }

                downloadPatchData(_contextRef.get(), new NXPatcherPatch.CompleteDownloadPatchDataHandler() {
                    @Override
                    public void onComplete(Error error) {
                        if (error != null) {
                            finishValidateResource(error, handler);
                            return;
                        }

                        Set<String> group = new HashSet<>(_patch.getFiles().keySet());
                        NXPatcherPatch.IValidateProgressHandler progressHandler = new NXPatcherPatch.IValidateProgressHandler() {
                            @Override
                            public void onProgress(int count, int totalCount) {
                                handler.onValidateResourceProgress(count, totalCount);
                            }
                        };

                        // The true argument asks for full validation, unlike the quick check in
                        // checkResource, and the progress handler forwards each count.
                        boolean isSuccess = _patch.validate(_contextRef.get(), group, true, progressHandler);
                        if (isSuccess) {
                            finishValidateResource(null, handler);
                        } else {
                            // Deleting the version map means later status checks stop treating the
                            // groups as installed at the patch version, so they are no longer
                            // Latest.
                            NXFileManager.deletePatchVersionMap(_contextRef.get());
                            finishValidateResource(Error.needPatchRecovery(), handler);
                        }
                    }
                });
            }
        };

        // A null config keeps the current one. A non-null one replaces it before any request is
        // sent.
        if (config != null) {
            setConfig(config);
        }

        // Same stop-first path as init: the version request runs only after a user-cancel result
        // from the stopped download.
        if (NXPatcherDownloadService.isDownloading()) {
            stopDownload(context, new IDownloadHandler() {
                @Override
                public void onDownloadProgress(DownloadInformation information) {
                }

                @Override
                public void onComplete(Map<String, String> patchedFileList, int patchVersion, Error error) {
                    if (error != null && error.getCode() == Error.CodeUserCanceled) {
                        requestVersion(_contextRef.get(), requestVersionHandler);
                    }
                }

                @Override
                public void onFileDownloaded(String filePath, String fileSrc) {
                }
            });
            return;
        }

        // The version request is posted to the check thread, so it runs after checks posted
        // earlier.
        getCheckVersionHandlerThread().post(new Runnable() {
            @Override
            public void run() {
                requestVersion(_contextRef.get(), requestVersionHandler);
            }
        });
    }

    /**
     * Returns null when no resource directory can be resolved. The directory is looked up twice,
     * once for the test and once for the result.
     */
    public static String getFileRoot(Context context) {
        return NXFileManager.getResourceDirectoryPath(context) == null ? null : NXFileManager.getResourceDirectoryPath(context).getAbsolutePath();
    }

    /**
     * Shared busy flag for init, checkBuild, checkResource, checkPatchVersion and
     * validateResource. Each one sets it and one of the finish methods below clears it.
     */
    private static boolean _checkVersionInProgress = false;

    private static void finishInit(boolean result, Error error, IPatcherInitHandler handler) {
        // Each finish method clears the flag before reporting and calling the handler, so a
        // handler can start the next check straight from its callback.
        _checkVersionInProgress = false;
        NXReport.getInstance().reportInitResult(NXPatcher.getContext(), result, error);
        handler.onInitResult(result, error);
    }

    private static void finishCheckPatchVersion(PatchStatus patchStatus, Error error, String[] group, ICheckPatchVersionHandler handler) {
        // Also stores the status, so PatchInformation and startDownloadInternal see the result of
        // this check.
        _patchStatus = patchStatus;
        _checkVersionInProgress = false;
        NXReport.getInstance().reportCheckPatchVersionResult(NXPatcher.getContext(), patchStatus, NXSystemInfo.getMinimumPatchVersion(NXPatcher.getContext(), group), error);
        handler.onCheckPatchVersionResult(patchStatus, error);
    }

    private static void finishValidateResource(Error error, IValidateResourceHandler handler) {
        _checkVersionInProgress = false;
        NXReport.getInstance().reportValidateResourceResult(NXPatcher.getContext(), error);
        handler.onValidateResourceResult(error);
    }

    private static void finishCheckBuild(BuildStatus buildStatus, Error error, ICheckBuildHandler handler) {
        _checkVersionInProgress = false;
        NXReport.getInstance().reportCheckBuildResult(NXPatcher.getContext(), buildStatus, error, _version == null ? "" : _version.getVersionApiInfo());
        handler.onCheckBuildResult(buildStatus, error);
    }

    private static void finishCheckResource(PatchStatus patchStatus, DownloadInformation downloadInformation, Error error, ICheckResourceHandler handler) {
        _checkVersionInProgress = false;
        NXReport.getInstance().reportCheckResourceResult(NXPatcher.getContext(), patchStatus, downloadInformation, error);
        handler.onCheckResourceResult(patchStatus, downloadInformation, error);
    }

    /**
     * Returns the files registered as download targets.
     * The download order can be changed with {@link NXPatcher#setFileList(String[])}.
     *
     * @return String[] the file list.
     */
    public static String[] getFileList() {
        // Lists the target paths in the map's key order, not in the order set by setFileList.
        // Returns null before a patch with targets is loaded.
        if (_patch == null || _patch.getDownloadTargetFiles() == null) {
            return null;
        }

        String[] fileList = new String[_patch.getDownloadTargetFiles().size()];
        int index = 0;
        for (String filePath : _patch.getDownloadTargetFiles().keySet()) {
            fileList[index] = filePath;
            index++;
        }

        return fileList;
    }

    /**
     * Sets the download order of the files returned by {@link NXPatcher#getFileList()}.
     * The array must contain as many files as the download target list.
     * @param fileList the file list to be downloaded.
     */
    public static void setFileList(final String[] fileList) {

        // Only the array length must match the target count. Example: targets {a,b,c} and input
        // [c,x,a] pass this test; setDownloadFiles then skips x and appends b, giving [c,a,b].
        if (fileList == null || _patch.getDownloadTargetFiles().size() != fileList.length) {
            NXLog.e("Failed to set download target file list with the array you sent. Please ensure that the String array to be passed is correct. ");
            return;
        }

        setDownloadFiles(fileList);
    }

    /**
     * Rewrites the patch's sorted list in place. Given names that are targets keep their order,
     * and targets that were not given are appended afterwards in map key order.
     */
    private static void setDownloadFiles(final String[] fileList) {
        List<String> sortedDownloadfiles = _patch.getSortedDownloadFiles();

        sortedDownloadfiles.clear();

        for (String file : fileList) {
            if (_patch.getDownloadTargetFiles().containsKey(file)) {
                sortedDownloadfiles.add(file);
            }
        }

        List<String> inputFileList = Arrays.asList(fileList);
        List<String> downloadTargetFileList = new ArrayList<>(_patch.getDownloadTargetFiles().keySet());
        downloadTargetFileList.removeAll(inputFileList);

        if (!downloadTargetFileList.isEmpty()) {
            sortedDownloadfiles.addAll(downloadTargetFileList);
        }
    }

    public static boolean moveToMarket(Context context) {
        return NXSystemInfo.goToMarket(context.getApplicationContext());
    }

    /**
     * Saves the start time, the totals, the prior progress, and each downloading group's installed
     * patch version in the "nxpub" preferences.
     */
    private static void storeDownloadingInfo(Context context) {
        SharedPreferences.Editor editor = NXSystemInfo.getPreferences(context, "nxpub").edit();
        editor.putLong("start_time", System.currentTimeMillis());

        if (_downloadInformation != null) {
            editor.putLong("total_size", _downloadInformation.getTotalByte());
            editor.putInt("total_count", _downloadInformation.getTotalFileCount());
            editor.putLong("prev_downloaded_size", _downloadInformation.getDownloadedByte());
            editor.putInt("prev_downloaded_count", _downloadInformation.getDownloadedFileCount());
        }

        if (_downloadingGroupList != null) {
            // Stores the set that is in memory at this point. startDownloadInternal reloads the
            // set from storage only after this call.
            editor.putStringSet("downloading_group", _downloadingGroupList);
            for (String groupName : _downloadingGroupList) {
                editor.putInt(groupName + "_prev_patch_version", NXSystemInfo.getPatchVersion(context, groupName));
            }
        }

        // apply() commits to memory at once and writes to disk asynchronously, so the values are
        // readable right after this call.
        editor.apply();
    }

    /**
     * Starts downloading the patch resources.<br>
     * The progress amount is returned as a {@link DownloadInformation} object by a delegate.<br>
     * An Activity context is retained weakly to prevent a leak and delegate download information.
     *
     * @param context Context
     * @param handler When the process is completed, the handler will be called with the result.
     */
    public static void startDownload(Context context, IDownloadHandler handler) {
        startDownloadInternal(context, handler);
    }

    /**
     * Starts downloading the patch resources.
     * The progress amount is returned as a {@link PatchInformation} object by a delegate.
     * An Activity context is retained weakly to prevent a leak and delegate a progress/result.
     * @param context Activity
     * @param handler When the process is completed, the handler will be called with the result.
     * @deprecated in favor of {@link #startDownload(Context, NXPatcher.IDownloadHandler)}.
     *
     */
    @Deprecated
    public static void startDownload(Context context, IDownloadResultHandler handler) {
        startDownloadInternal(context, handler);
    }

    /**
     * Stores the context and foreground state, then either swaps the handler of a download that is
     * already running or checks conditions on a new thread before starting the service.
     */
    private static void startDownloadInternal(Context context, IInternalDownloadHandler handler) {
        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
            // Foreground state comes from the caller's context. Progress callbacks are sent only
            // while it is true.
            _appForeground = NXApplicationUtil.isRunningForeground(context);
        }

        // If a download is already running, only the handler is replaced. The running download
        // continues and the checks below are skipped.
        if (NXPatcherDownloadService.isDownloading()) {
            setDownloadHandler(context, handler);
            return;
        }

        // Checks run on a new plain thread in this order: init, status, Latest, storage, resume
        // analysis, build, network. The first failing check reports its error and stops.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both values come from a version request, so a call before init fails here with
                // sdkInitFirst.
                if (_version ==  null || _buildStatus == null) {
                    finishDownloadWithError(Error.sdkInitFirst(), handler);
                    return;
                }

                if (context != null) {
                    NXReport.getInstance().reportDownloadStart(context);
                    NXPatcherNXLog.getInstance().sendDownloadStartNXLog(_patch.getDownloadedSize(),
                            _patch.getTotalCount(),
                            NXFileManager.getFreeSpace(context),
                            _downloadingGroupList);
                }

                // The status and progress come from the last checkResource. Without a check, or
                // after a failed one, the download is refused.
                if (_patchStatus == null || _downloadInformation == null || _patchStatus.getStatus() == Status.Patch.Error) {
                    finishDownloadWithError(Error.inappropriatePatchStatus(), handler);
                    return;
                }

                // latest 상태에서는 Download 할 게 없는 상태이기 때문에 설정에 상관없이 바로 종료한다.
                if (_patchStatus.getStatus() == Status.Patch.Latest) {
                    finishDownloadWithError(Error.alreadyUpdated(), handler);
                    return;
                }

                // 사용 가능한 스토리지 체크를 한다.
                long freeSpace = NXFileManager.getFreeSpace(context);
                // Zero free space and too little space are reported separately. Space must be at
                // least the remaining bytes times the storage rate. Example: total 1000,
                // downloaded 400 and rate 1.5 need at least 900 bytes; 899 fails.
                if (freeSpace == 0) {
                    finishDownloadWithError(Error.usableSpaceZero(), handler);
                    return;
                } else if (freeSpace < (_downloadInformation.getTotalByte() - _downloadInformation.getDownloadedByte()) * NXPatcher.getConfig().getStorageRate()) {
                    finishDownloadWithError(Error.notEnoughStorage(), handler);
                    return;
                }

                // 이전 다운로드 시작 후 다시 analyze되지 않았으면, 다운로드 중인 그룹을 analyze한다.
                if (_oldAnalyzing) {
                    // After a start since the last analysis, the persisted groups are analyzed
                    // again so the target list reflects files already on disk. An empty persisted
                    // list means nothing can be resumed, and sdkInitFirst is returned.
                    _downloadingGroupList = NXFileManager.loadDownloadingGroupList(context);
                    if (_downloadingGroupList.isEmpty()) {
                        _oldAnalyzing = false;
                        finishDownloadWithError(Error.sdkInitFirst(), handler);
                        return;
                    }

                    if (_contextRef != null && _contextRef.get() != null) {
                        // Runs the analysis on this thread with the caller's context. The
                        // completion callback rebuilds the download order and refreshes the
                        // progress.
                        _patch.analyze(context, _downloadingGroupList, false, new NXPatcherPatch.IAnalyzeProgressHandler() {
                            @Override
                            public void onProgress(int count, int totalCount) {
                            }

                            @Override
                            public void onComplete(long result) {
                                // 분석된 다운로드 대상 파일로 다운로드 목록을 갱신한다.
                                setDownloadFiles(_patch.getDownloadTargetFiles().keySet().toArray(new String[0]));

                                // prevState is false only when no DownloadInformation existed. In
                                // that case a new one is created and, for a positive result, the
                                // size on disk becomes the baseline. An existing one keeps its
                                // baseline, and only its current progress is refreshed.
                                boolean prevState = true;
                                if (_downloadInformation == null) {
                                    prevState = false;
                                    _downloadInformation = new DownloadInformation();
                                    _downloadInformation.setTargetPatchVersion(_patch.getPatchVersion());
                                }

                                if (result > 0 && !prevState) {
                                    _downloadInformation.setPrevDownloadedByte(_patch.getDownloadedSize());
                                    _downloadInformation.setPrevDownloadedFileCount(_patch.getDownloadedFileCount());

                                    _downloadInformation.setDownloadedByte(_patch.getDownloadedSize());
                                    _downloadInformation.setDownloadedFileCount(_patch.getDownloadedFileCount());
                                }

                                // Runs in both cases, so the downloaded counters always match the
                                // files found on disk by this analysis.
                                _downloadInformation.setDownloadedByte(_patch.getDownloadedSize());
                                _downloadInformation.setDownloadedFileCount(_patch.getDownloadedFileCount());
                            }
                        });
                    }
                }

                // Still null when no earlier check created the information and the resume branch
                // did not run.
                if (_downloadInformation == null) {
                    finishDownloadWithError(Error.sdkInitFirst(), handler);
                    return;
                }

                // UpdateAvailable still allows a download. Only UpdateNeeded blocks it.
                if (_buildStatus.getStatus() == Status.Build.UpdateNeeded) {
                    finishDownloadWithError(Error.inappropriateBuildStatus(), handler);
                    return;
                }

                // The network test takes the config into account, such as whether cellular data is
                // allowed.
                if (!NXSystemInfo.isAvailableNetworkStateWithConfig(context)) {
                    finishDownloadWithError(Error.connectionError(), handler);
                    return;
                }

                // Progress is stored and the app-state log reset before the handler is set and the
                // group list reloaded. The start task then saves the patch and starts the service.
                storeDownloadingInfo(context);
                _appStates = null;
                setDownloadHandler(context, handler);
                // Reloads from storage and replaces the set object, so the groups saved by the
                // last analysis are the ones that get downloaded.
                _downloadingGroupList = NXFileManager.loadDownloadingGroupList(context);

                new StartDownloadAsyncTask().execute();
            }
        }).start();
    }

    /**
     * Stop a download.
     * @param context Context
     * @param handler When process is stopped, handler is going to be called.
     *
     * @deprecated in favor of {@link #stopDownload(Context, NXPatcher.IDownloadHandler)}.
     */
    @Deprecated
    public static void stopDownload(Context context, IDownloadResultHandler handler) {
        stopDownloadInternal(context, handler);
    }

    /**
     * Stop a download.
     * @param context Context
     * @param handler When process is stopped, handler is going to be called.
     */
    public static void stopDownload(Context context, IDownloadHandler handler) {
        stopDownloadInternal(context, handler);
    }

    private static void stopDownloadInternal(Context context, IInternalDownloadHandler handler) {
        // Unlike the other entry points, the context must not be null here, because
        // getApplicationContext is called on it directly.
        _contextRef = new WeakReference<>(context.getApplicationContext());
        // Setting the handler first lets the service's onStop callback reach it.
        setDownloadHandler(context, handler);

        // Clears the groups right away, so a PatchStatus computed during the stop does not report
        // Downloading for them.
        _downloadingGroupList.clear();

        new StopDownloadAsyncTask().execute();
    }

    /**
     * Continues the download.
     * If the app's build must be updated, {@link Error#inappropriateBuildStatus()} is returned.
     *
     *  @param context Context
     *  @param handler Result handler
     *
     * @deprecated
     */
    @Deprecated
    public static void resumeDownload(Context context, IDownloadResultHandler handler) {
        resumeDownloadInternal(context, handler);
    }

    /**
     * Continues the download.
     * If the app's build must be updated, {@link Error#inappropriateBuildStatus()} is returned.
     *
     *  @param context Context
     *  @param handler Result handler
     *
     * @deprecated in favor of {@link #startDownload(Context, NXPatcher.IDownloadHandler)}.
     */
    @Deprecated
    public static void resumeDownload(Context context, IDownloadHandler handler) {
        resumeDownloadInternal(context, handler);
    }


    /**
     * Sets the handler and then runs the same path as startDownload, which sets it again. A null
     * context leaves the previous handler and context in place.
     */
    private static void resumeDownloadInternal(Context context, IInternalDownloadHandler handler) {
        if (context != null) {
            _contextRef = new WeakReference<>(context.getApplicationContext());
            setDownloadHandler(context, handler);
        }
        // Resuming is a normal start. Because of _oldAnalyzing, the groups persisted by the
        // earlier start are analyzed again before the service starts.
        startDownloadInternal(context, handler);
    }

    /**
     * A null context or handler leaves the previous handler in place without notice.
     */
    public static void setDownloadHandler(Context context, IInternalDownloadHandler handler) {
        if (context == null || handler == null) {
            return;
        }

        // Holds the caller's own context weakly, often an Activity, not the application context
        // stored in _contextRef.
        _downloadContextRef = new WeakReference<>(context);
        _patcherDownloadHandler = handler;
    }

    /**
     * Registered with the service in onServiceConnected. It updates the shared progress and
     * forwards events to _patcherDownloadHandler, dropping that handler once its context has been
     * collected.
     */
    private static NXPatcherDownloadService.IDownloaderHandler _downloaderHandler = new NXPatcherDownloadService.IDownloaderHandler() {
        @Override
        public void onProgress(long downloadedSize, int downloadedCount) {
            if (_downloadInformation == null) {
                return;
            }

            // Downloaded bytes are capped at the total. Example: total 1000 and a reported 1024
            // give 1000, and the current-session value is 1000 minus the baseline.
            _downloadInformation.setDownloadedByte(Math.min(_downloadInformation.getTotalByte(), downloadedSize));
            _downloadInformation.setDownloadedFileCount(downloadedCount);

            _downloadedCount = downloadedCount;
            _downloadedSize = downloadedSize;

            // When the handler's context has been collected, the handler is dropped so no callbacks
            // reach a destroyed screen. The totals above are still updated.
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _patcherDownloadHandler = null;
            }

            // Progress reaches the handler only while the app is in the foreground. The counters
            // above are updated either way.
            if (_patcherDownloadHandler != null && _appForeground) {
                sendDownloadProgress(_patcherDownloadHandler);
            }
        }

        @Override
        public void onComplete(Map<String, File> failedFiles) {

            // A single file in DownloadFail state fails the whole download. Otherwise the
            // completion work runs in OnCompleteAsyncTask.
            for (File failedFile : failedFiles.values()) {
                if (failedFile.getFileState() == File.FileState.DownloadFail) {
                    finishDownloadWithFailedFiles(failedFiles);
                    return;
                }
            }

            new OnCompleteAsyncTask().execute();
        }

        // The deprecated handler gets onStop. The newer handler gets onComplete with a
        // userCancelled error, which init and validateResource wait for before they request the
        // version.
        @Override
        public void onStop() {

            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _patcherDownloadHandler = null;
            }

            if (_patcherDownloadHandler != null) {
                if (_patcherDownloadHandler instanceof IDownloadResultHandler) {
                    ((IDownloadResultHandler)_patcherDownloadHandler).onStop();
                } else if (_patcherDownloadHandler instanceof IDownloadHandler) {
                    int patchVersion = _patch != null ? _patch.getPatchVersion() : 0;
                    NXReport.getInstance().reportDownloadResult(getContext(), patchVersion, _appStates, Error.userCancelled());
                    ((IDownloadHandler)_patcherDownloadHandler).onComplete(null, patchVersion, Error.userCancelled());
                }
            }
        }

        // Errors go to a handler only while its context is alive. Otherwise the error is dropped
        // here.
        @Override
        public void onError(Error error) {

            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _patcherDownloadHandler = null;
            }

            if (_patcherDownloadHandler != null) {
                finishDownloadWithError(error, _patcherDownloadHandler);
            }
        }

        // Records each switch as an object with app_state "b" or "f" and a timestamp. The array
        // holds the object reference, so the fields set after put() still appear in it.
        @Override
        public void onChangeAppState(boolean background) {
            _appForeground = !background;

            if (_appStates == null) {
                _appStates = new JSONArray();
            }

            JSONObject stateJson = new JSONObject();
            try {
                _appStates.put(stateJson);
                stateJson.put("app_state", background ? "b" : "f");
                stateJson.put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDownloaded(String filePath, String fileSrc) {

            // Marks the file complete in the patch before the callback. Unlike progress, this
            // callback does not check whether the handler's context is still alive.
            setFileDownloadCompleted(filePath);

            // downloaded callback
            if (_patcherDownloadHandler instanceof IDownloadResultHandler) {
                ((IDownloadResultHandler)_patcherDownloadHandler).onDownloaded(filePath, fileSrc);
            } else if (_patcherDownloadHandler instanceof IDownloadHandler) {
                ((IDownloadHandler)_patcherDownloadHandler).onFileDownloaded(filePath, fileSrc);
            }
        }
    };

    private static void sendDownloadProgress(IInternalDownloadHandler handler) {

        // Deprecated handlers receive _patchInfo, which stays null unless wrappedCheckVersion has
        // created it.
        if (handler instanceof IDownloadResultHandler) {
            ((IDownloadResultHandler) handler).onProgress(_patchInfo);
        }

        if (handler instanceof IDownloadHandler) {
            ((IDownloadHandler) handler).onDownloadProgress(_downloadInformation);
        }
    }

    /**
     * Only the newer handler path reports the result together with the app-state log. The patch
     * version is 0 when no patch is loaded.
     */
    private static void finishDownload(Map<String, String> patchedFileList, IInternalDownloadHandler handler) {

        if (handler instanceof IDownloadResultHandler) {
            ((IDownloadResultHandler)handler).onComplete(patchedFileList);
        } else if (handler instanceof IDownloadHandler) {

            int patchVersion = _patch != null ? _patch.getPatchVersion() : 0;
            NXReport.getInstance().reportDownloadResult(getContext(), patchVersion, _appStates, null);
            ((IDownloadHandler)handler).onComplete(patchedFileList, patchVersion, null);
        }
    }

    /**
     * The deprecated handler gets a null FilesInfo. The newer handler gets a null file map along
     * with the error.
     */
    private static void finishDownloadWithError(Error error, IInternalDownloadHandler handler) {

        if (handler instanceof IDownloadResultHandler) {
            ((IDownloadResultHandler)handler).onError(error, null);
        } else if (handler instanceof IDownloadHandler) {

            int patchVersion = _patch != null ? _patch.getPatchVersion() : 0;
            NXReport.getInstance().reportDownloadResult(getContext(), patchVersion, _appStates, error);
            ((IDownloadHandler)handler).onComplete(null, patchVersion, error);
        }
    }

    /**
     * Collects only DownloadFail files. The deprecated handler gets them wrapped in FilesInfo with
     * their count and total size, and the newer handler gets a map from relative to absolute
     * resource path with downloadsFail. reportEveErrorResult receives the full map, including
     * files that did not fail.
     */
    private static void finishDownloadWithFailedFiles(Map<String, File> result) {

        if (result == null) {
            return;
        }

        List<File> failFiles;
        Map<String, File> failMap = new HashMap<>();
        for (File file : result.values()) {
            if (file.getFileState() != File.FileState.DownloadFail) {
                continue;
            }

            failMap.put(file.getPath(), file);
        }
        Error error = Error.downloadsFail();

        if (_patcherDownloadHandler instanceof IDownloadResultHandler) {
            failFiles = new ArrayList<>(failMap.values());
            ((IDownloadResultHandler)_patcherDownloadHandler).onError(error, new FilesInfo(failFiles));
        } else if (_patcherDownloadHandler instanceof IDownloadHandler ){
            int patchVersion = _patch != null ? _patch.getPatchVersion() : 0;
            int eveVersion = _patch != null ? _patch.getEvePatchVersion() : 0;
            NXReport.getInstance().reportDownloadResult(getContext(), patchVersion, _appStates, error);
            NXReport.getInstance().reportEveErrorResult(result, eveVersion);

            Map<String, String> patchedFileList = new HashMap<>();
            // 실패한 파일의 리소스 경로 Map을 만든다.
            if (getContext() != null) {
                for (File file : failMap.values()) {
                    String filePath = file.getPath();
                    patchedFileList.put(filePath, NXFileManager.getResourceFilePath(getContext(), filePath).getAbsolutePath());
                }
            }

            ((IDownloadHandler)_patcherDownloadHandler).onComplete(patchedFileList, patchVersion, error);
        }
    }

    /**
     * Marker type shared by both handler generations. The instanceof checks in the download
     * callbacks pick which methods are called.
     */
    interface IInternalDownloadHandler {}

    /**
     * Holds the file tables and target lists of the patch in use. It is loaded from _version, or
     * from storage in OnCompleteAsyncTask.
     */
    private static Patch _patch;
    /**
     * Set only by a version request. Many methods treat null as SDK not initialized.
     */
    private static Version _version;
    /**
     * startDownloadInternal refuses to start while this is null or UpdateNeeded.
     */
    private static BuildStatus _buildStatus;
    /**
     * The last check result. startDownloadInternal refuses Error and Latest.
     */
    private static PatchStatus _patchStatus;

    /**
     * Deletes the local patch data, the temporary directories and the resource directory.
     * If a download is running, it is stopped first.
     * You should use this only when necessary.
     * @param context Context
     */
    public static void removeAllPatch(Context context) {
        // Only the application context is kept, weakly, for the deferred deletion after a stop.
        Context appContext = context.getApplicationContext();
        final WeakReference<Context> contextRef = new WeakReference<>(appContext);

        // With no download running, deletion happens at once. Otherwise it waits for the stop
        // callback, which deletes whatever the outcome.
        if (!NXPatcherDownloadService.isDownloading()) {
            removeAllPatchData(contextRef.get());
        } else {
            stopDownload(context, new IDownloadHandler() {
                @Override
                public void onDownloadProgress(DownloadInformation information) {
                }

                @Override
                public void onComplete(Map<String, String> patchedFileList, int patchVersion, Error error) {
                    removeAllPatchData(contextRef.get());
                }

                @Override
                public void onFileDownloaded(String filePath, String fileSrc) {
                }
            });
        }
    }

    /**
     * Clears the in-memory state before deleting the temporary, patch and resource files, so later
     * calls see an uninitialized SDK.
     */
    private static void removeAllPatchData(Context context) {
        _patch = null;
        _version = null;
        _patchInfo = null;
        _patchStatus = null;
        _buildStatus = null;
        _downloadInformation = null;

        NXFileManager.deleteAllTemp(context.getApplicationContext());
        NXFileManager.deletePatch(context.getApplicationContext());
        NXFileManager.deleteResource(context.getApplicationContext());
    }

    public static String getSdkVersion() {
        return NXSystemInfo.getSdkVersion();
    }

    /**
     * A live view whose getters read the outer static fields when called, returning 0, null or
     * Error when those fields are unset.
     */
    public static class PatchInformation {
        public long getTotalByte() {
            return _downloadInformation == null ? 0 : _downloadInformation.getTotalDownloadSize().getTotalByte();
        }

        public long getDownloadedByte() {
            return _downloadInformation == null ? 0 : _downloadInformation.getTotalDownloadSize().getDownloadedByte();
        }

        public int getTotalFileCount() {
            return _downloadInformation == null ? 0 : _downloadInformation.getTotalDownloadSize().getTotalFileCount();
        }

        public int getDownloadedFileCount() {
            return _downloadInformation == null ? 0 : _downloadInformation.getTotalDownloadSize().getDownloadedFileCount();
        }

        public Status.Build getBuildStatus() {
            return _buildStatus == null ? Status.Build.Error : _buildStatus.getStatus();
        }

        public Status.Patch getPatchStatus() {
            return _patchStatus == null ? Status.Patch.Error : _patchStatus.getStatus();
        }

        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return _downloadInformation == null ? null : _downloadInformation.getCurrentDownloadSize();
        }

        public NXPatcherDownloadSize getTotalDownloadSize() {
            return _downloadInformation == null ? null : _downloadInformation.getTotalDownloadSize();
        }

        private PatchInformation() {

        }
    }

    /**
     * totalDownloadSize covers the whole patch, while currentDownloadSize covers only this
     * session; each setter subtracts the prev baseline when it stores a value.
     */
    public static class DownloadInformation {
        private NXPatcherDownloadSize currentDownloadSize;
        private NXPatcherDownloadSize totalDownloadSize;
        private Map<String, Integer> downloadGroup;
        private int targetPatchVersion;
        /**
         * The baseline must be set before the totals and downloaded values, because the setters
         * subtract it when they run. Changing it later does not update current values already
         * stored.
         */
        private long _prevDownloadedByte;
        private int _prevDownloadedFileCount;

        public DownloadInformation() {
            targetPatchVersion = 0;
            currentDownloadSize = new NXPatcherDownloadSize();
            totalDownloadSize = new NXPatcherDownloadSize();
            downloadGroup = new HashMap<>();
        }

        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return currentDownloadSize;
        }

        public NXPatcherDownloadSize getTotalDownloadSize() {
            return totalDownloadSize;
        }

        public long getTotalByte() {
            return totalDownloadSize.getTotalByte();
        }

        public long getDownloadedByte() {
            return totalDownloadSize.getDownloadedByte();
        }

        public int getTotalFileCount() {
            return totalDownloadSize.getTotalFileCount();
        }

        public int getDownloadedFileCount() {
            return totalDownloadSize.getDownloadedFileCount();
        }

        long getPrevDownloadedByte() {
            return _prevDownloadedByte;
        }

        int getPrevDownloadedFileCount() {
            return _prevDownloadedFileCount;
        }

        void setPrevDownloadedByte(long byteCount) {
            _prevDownloadedByte = byteCount;
        }

        void setPrevDownloadedFileCount(int fileCount ) {
            _prevDownloadedFileCount = fileCount;
        }

        /**
         * Example: with prev 300, setTotalByte(1000) gives total 1000 and current-session total
         * 700.
         */
        void setTotalByte(long byteCount) {
            totalDownloadSize.setTotalByte(byteCount);
            currentDownloadSize.setTotalByte(byteCount - _prevDownloadedByte);
        }

        /**
         * Example: with prev 300, setDownloadedByte(450) gives 450 overall and 150 in the current
         * session.
         */
        void setDownloadedByte(long byteCount) {
            totalDownloadSize.setDownloadedByte(byteCount);
            currentDownloadSize.setDownloadedByte(byteCount - _prevDownloadedByte);
        }

        void setTotalFileCount(int fileCount) {
            totalDownloadSize.setTotalFileCount(fileCount);
            currentDownloadSize.setTotalFileCount(fileCount - _prevDownloadedFileCount);
        }

        void setDownloadedFileCount(int fileCount) {
            totalDownloadSize.setDownloadedFileCount(fileCount);
            currentDownloadSize.setDownloadedFileCount(fileCount - _prevDownloadedFileCount);
        }

        public Map<String, Integer> getDownloadGroup() {
            return downloadGroup;
        }

        /**
         * A repeated group name overwrites the earlier patch version.
         */
        void addDownloadGroupInfo(String groupName, int patchVersion) {
            downloadGroup.put(groupName, patchVersion);
        }

        public int getTargetPatchVersion() {
            return targetPatchVersion;
        }

        void setTargetPatchVersion(int patchVersion) {
            targetPatchVersion = patchVersion;
        }
    }

    /**
     * The build state of the device compared with the latest and minimum build numbers.
     */
    public static class BuildStatus {
        private Status.Build _buildStatus;

        public Status.Build getStatus() {
            return _buildStatus;
        }

        private void setStatus(Status.Build buildStatus) {
            _buildStatus = buildStatus;
        }

        private BuildStatus() {

        }

        /**
         * Example: latest 20 and minimum 15. Build 20 or higher is Latest, 15 to 19 is
         * UpdateAvailable, and below 15 is UpdateNeeded.
         */
        BuildStatus(Context context, Version version) {
            int buildNumber = NXSystemInfo.getBuildNumber(context);

            if (version.getLatestBuildNumber() <= buildNumber) {
                _buildStatus = Status.Build.Latest;
            } else if (version.getMinBuildNumber() <= buildNumber) {
                _buildStatus = Status.Build.UpdateAvailable;
            } else {
                _buildStatus = Status.Build.UpdateNeeded;
            }
        }
    }

    public static class PatchStatus {
        private Status.Patch _patchStatus;

        public Status.Patch getStatus() {
            return _patchStatus;
        }

        private PatchStatus() {

        }

        /**
         * The status is Latest when the version has no patch or every requested group already
         * holds the patch version. Otherwise it is Downloading when the service is busy with
         * exactly these groups, Paused when a stopped download of this version waits for them,
         * and UpdateNeeded in every other case.
         */
        PatchStatus(Context context, Version version, Set<String> group) {
            if (version.getPatch() == null || checkLatest(context, group, version)) {
                _patchStatus = Status.Patch.Latest;
            } else {
                if (NXPatcherDownloadService.isDownloading()) {
                    // Compares the sets for equality, so order does not matter, but any extra or
                    // missing group gives UpdateNeeded.
                    if (group.equals(_downloadingGroupList)) {
                        _patchStatus = Status.Patch.Downloading;
                    } else {
                        _patchStatus = Status.Patch.UpdateNeeded;
                    }
                } else {
                    // if paused
                    if (checkPaused(context, group, version)) {
                        _patchStatus = Status.Patch.Paused;
                    } else {
                        _patchStatus = Status.Patch.UpdateNeeded;
                    }
                }
            }
        }

        /**
         * True only when every group's installed patch version equals the patch version. An empty
         * group set counts as latest.
         */
        private boolean checkLatest(Context context, Set<String> group, Version version) {
            // Latest
            boolean latest = true;
            int patchVersion = version.getPatch().getPatchVersion();
            for (String groupName : group) {
                if (patchVersion != NXSystemInfo.getPatchVersion(context, groupName)) {
                    latest = false;
                    break;
                }
            }
            return latest;
        }

        /**
         * Every group must have a downloading version equal to this patch's version. A group with
         * none (0) makes the result false, and a group left from another version also has its
         * temporary version reset and its temporary files deleted. Negative values leave the
         * result unchanged.
         */
        private boolean checkPaused(Context context, Set<String> group, Version version) {
            if (version.getPatch() == null) {
                return false;
            }

            // Paused
            boolean paused = true;
            for (String groupName : group) {
                int patchDownloadingVersion = NXSystemInfo.getPatchDownloadingVersion(context, groupName);
                if (patchDownloadingVersion == 0) {
                    paused = false;
                } else if (patchDownloadingVersion > 0 && patchDownloadingVersion != version.getPatch().getPatchVersion()) {
                    paused = false;
                    // The loop never stops early, so every stale group is cleaned even after the
                    // result is already false.
                    NXFileManager.saveTempPatchVersion(context, 0, groupName);
                    NXFileManager.deleteTempGroup(context, groupName);
                }
            }
            return paused;
        }

        void setStatus(Status.Patch status) {
            _patchStatus = status;
        }
    }

    /**
     * Thin subclass that exposes both constructors. The three-argument one builds the version from
     * the static and group responses.
     */
    private static class Version extends NXPatcherVersion {
        Version(Context context, NXResponse response) {
            super(context, response);
        }

        Version(Context context, JSONObject staticResponse, JSONObject groupResponse) {
            super(context, staticResponse, groupResponse);
        }
    }

    /**
     * Concrete type for the (Patch) casts on getPatch(). The overrides delegate unchanged to the
     * superclass.
     */
    static class Patch extends NXPatcherPatch {
        Patch(Context context, JSONObject data) {
            super(context, data);
        }

        @Override
        Map<String, File> getDownloadTargetFiles() {
            return super.getDownloadTargetFiles();
        }

        @Override
        Map<String, Map<String, File>> getFiles() {
            return super.getFiles();
        }
    }

    /**
     * Concrete type used in the file maps. getFileState, getHash, getPath and getSize come from
     * the superclass.
     */
    static class File extends NXPatcherFile {
        File(String filePath, JSONObject data) {
            super(filePath, data);
        }
    }

    /**
     * If an error occurs, {@link #getCode()} and {@link #getMessage()} describe
     * the error case. The code represents the error case.<br>
     *
     */
    public static class Error {

        // SDK Error Codes
        public static final int CodeTimeout                     = 80001;
        /**
         * Codes 80001 to 80099 describe network and server outcomes. The rest describe SDK
         * conditions, each produced by the matching factory below.
         */
        public static final int CodeNoConnection                = 80002;
        public static final int CodeAuthFail                    = 80003;
        public static final int CodeServerFailed                = 80004;
        public static final int CodeHTTPURLConnectionError      = 80005;
        public static final int CodeUserCanceled                = 80006;
        public static final int CodeUnexpectedNetworkResponse   = 80098;
        public static final int CodeETC                         = 80099;
        public static final int CodeWrongFormat                 = 80101;
        public static final int CodeServiceDenied               = 80102;
        public static final int CodeNotEnoughSpace              = 80103;
        public static final int CodeUnsupportedMarket           = 80104;
        public static final int CodeUnregisteredBuildVersion    = 80105;
        public static final int CodeAlreadyLatest               = 80106;
        public static final int CodeCanNotAccessStorage         = 80107;
        public static final int CodeDownloadsFail               = 80108;
        public static final int CodeDownloaderBusy              = 80109;
        public static final int CodeWrongGroupName              = 80110;
        public static final int CodeWrongConfigSetting          = 80111;
        public static final int CodeInappropriateBuildStatus    = 80112;
        public static final int CodeUnregisteredPatchResource   = 80115;
        public static final int CodeUnregisteredPatchVersion    = 80116;
        public static final int CodeUsableSpaceZero             = 80117;
        public static final int CodeTooLargeToDownload          = 80118;
        public static final int CodeInitMethodNotCalled         = 80119;
        public static final int CodeInappropriatePatchStatus    = 80121;
        public static final int CodeNeedPatchRecovery           = 80122;
        public static final int CodeCreatePatchDataFailed       = 80123;
        public static final int CodeServiceTimeout              = 80124;

        // error string define...
        private String  _msg;

        // error code define...
        private int _code = 0;

        /**
         * Builds an error from an HTTP response. The message starts as the server's code and
         * message joined by a colon; 400 replaces both through error400.
         */
        private Error(Context context, int httpStatus, NXResponse.Error error) {
            _msg = error.getCode() + ":" + error.getMessage();

            // 401 maps to CodeAuthFail and 403 to CodeServiceDenied, both keeping the colon-joined
            // text. Because default shares the last case, any other status, 500 included, becomes
            // CodeServerFailed.
            switch (httpStatus) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Error err = error400(context, error.getCode());
                    _code = err._code;
                    _msg = err._msg;
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    _code = CodeAuthFail;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    _code = CodeServiceDenied;
                    break;
                default:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    _code = CodeServerFailed;
                    break;
            }
        }

        /**
         * Gets Error code.
         * @return int the error code from reason of error.
         */

        public int getCode() {
            return _code;
        }

        /**
         * Gets Error message.
         * @return String the reason of error.
         */

        public String getMessage() {
            return _msg;
        }

        static Error wrongFormat(String msg) {
            return new Error(CodeWrongFormat, msg);
        }

        /**
         * A positive HTTP status uses the status mapping. Zero or a negative status keeps the
         * response's own code and message. No error gives null.
         */
        static Error build(Context context, int httpStatus, NXResponse.Error error) {
            if (error != null) {
                if (httpStatus > 0) {
                    return new Error(context, httpStatus, error);
                }

                return new Error(error.getCode(), error.getMessage());
            }

            return null;
        }

        /**
         * The status number becomes the error code directly. A null or empty message gives null.
         */
        static Error build(Context context, int httpStatus, String message) {
            if (message != null && message.length() > 0) {
                return new Error(httpStatus, message);
            }

            return null;
        }

        private Error(int code, String msg) {
            _code = code;
            _msg = msg;
        }

        /**
         * Maps the server's error codes for an HTTP 400 to SDK errors with localized text. Any
         * code not listed becomes CodeETC with a fixed message.
         */
        private Error error400(Context context, int errorCode) {

            switch (errorCode) {
                case 90103:
                    return unsupportedMarket();
                case 90104:
                    return unregisteredBuildVersion();
                case 90001:
                case 90002:
                case 90101:
                case 90102:
                    return wrongFormat();
                case 90106:
                    return unregisteredPatchResource();
                case 90107:
                    return unregisteredPatchVersion();
                default:
                    return new Error(CodeETC, "Unexpected server error.");
            }
        }

        /**
         * Each factory below pairs one code with the string NXPatcherLocalizationManager returns
         * for a key, given an English default text and the shared context.
         */
        public static Error timedOut() {

            String localizedString = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_connection", "Timed out.");
            return new Error(CodeTimeout, localizedString);
        }

        public static Error connectionError() {
            String localizedString = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_connection", "Timed out.");
            return new Error(CodeNoConnection, localizedString);
        }

        /**
         * The localized text is used as a format string, with the given error filling its %s.
         */
        public static Error serverFailed(String error) {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_server_failed", "Server Error - %s");
            return new Error(CodeServerFailed, String.format(message, error));
        }

        public static Error httpUrlConnectionError() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_http_url_connection_error", "The response from the HTTP URL connection is abnormal.");
            return new Error(CodeHTTPURLConnectionError, message);
        }

        public static Error userCancelled() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_user_cancelled", "User cancelled download.");
            return new Error(CodeUserCanceled, message);
        }

        public static Error unexpectedNetworkResponse() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_unexpected_network_response", "A network error has occurred.");
            return new Error(CodeUnexpectedNetworkResponse, message);
        }

        public static Error wrongFormat() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_wrong_format", "Invalid request.");
            return new Error(CodeWrongFormat, message);
        }

        public static Error notEnoughStorage() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_not_enough_space", "Not enough free storage.");
            return new Error(CodeNotEnoughSpace, message);
        }

        public static Error unsupportedMarket() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_unsupported_market", "Unsupported market.");
            return new Error(CodeUnsupportedMarket, message);
        }

        public static Error unregisteredBuildVersion() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_unregistered_build_version", "Unregistered build version.");
            return new Error(CodeUnregisteredBuildVersion, message);
        }

        public static Error alreadyUpdated() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_already_updated", "Already updated the latest version.");
            return new Error(CodeAlreadyLatest, message);
        }

        public static Error noSuchFileOrDirectory() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_no_such_file_or_directory", "The operation couldn't be completed. No such file or directory.");
            return new Error(CodeCanNotAccessStorage, message);
        }

        public static Error downloadsFail() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_download_fail", "Patch download failed.");
            return new Error(CodeDownloadsFail, message);
        }

        public static Error downloaderBusy() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_downloader_busy", "Downloader is currently in use.");
            return new Error(CodeDownloaderBusy, message);
        }

        public static Error wrongGroupName(String groupName) {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_wrong_group_name", "Wrong Group Name - %s");
            return new Error(CodeWrongGroupName, String.format(message, groupName));
        }

        public static Error inappropriateBuildStatus() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_inappropriate_build_status", "The build must be updated first.");
            return new Error(CodeInappropriateBuildStatus, message);
        }

        public static Error unregisteredPatchResource() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_unregistered_patch_resource", "Unregistered patch resource.");
            return new Error(CodeUnregisteredPatchResource, message);
        }

        public static Error unregisteredPatchVersion() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_unregistered_patch_version", "Unregistered patch version.");
            return new Error(CodeUnregisteredPatchVersion, message);
        }

        public static Error usableSpaceZero() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_usable_space_zero", "The free space of the device is 0. Patch Directory did not create for unknown issue.");
            return new Error(CodeUsableSpaceZero, message);
        }

        public static Error largeToDownload() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_large_to_download", "The file size is too large to download.");
            return new Error(CodeTooLargeToDownload, message);
        }

        public static Error sdkInitFirst() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_sdk_init_first", "SDK must be initialized first.");
            return new Error(CodeInitMethodNotCalled, message);
        }

        public static Error inappropriatePatchStatus() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_inappropriate_patch_status", "Inappropriate patch status.");
            return new Error(CodeInappropriatePatchStatus, message);
        }

        public static Error needPatchRecovery() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_need_patch_recovery", "Patch recovery is required.");
            return new Error(CodeNeedPatchRecovery, message);
        }

        public static Error createPatchDataFailed() {
            String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_create_patch_data_failed", "Failed to create patch data.");
            return new Error(CodeCreatePatchDataFailed, message);
        }

        @Override
        public String toString() {
            return "Error : " + _msg + " (" + _code + ")";
        }

        /**
         * A JSONException is printed, and whatever fields were already written are returned.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("code", getCode());
                json.put("message", getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * HTTP 400 is never undefined. Otherwise the six listed SDK codes count as known, and any
         * other code counts as undefined, which sends requestVersion to the static endpoint.
         * Example: status 503 with code CodeServerFailed gives true.
         */
        static boolean isUndefinedServerError(int errorCode, int httpStatus) {
            switch (httpStatus) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return false;
            }

            switch (errorCode) {
                case CodeWrongFormat:
                case CodeUnsupportedMarket:
                case CodeUnregisteredBuildVersion:
                case CodeUnregisteredPatchResource:
                case CodeUnregisteredPatchVersion:
                case CodeNoConnection:
                    return false;
            }

            return true;
        }
    }

    public interface IPatcherInitHandler {
        void onInitResult(boolean result, Error error);
    }

    public interface ICheckPatchVersionHandler {
        void onCheckPatchVersionResult(PatchStatus patchStatus, Error error);
    }

    /**
     * Each constant of the enums below carries the fixed integer code from its declaration,
     * readable through getCode().
     */
    public static class Status {

        public enum Build {
            /**
             * Unknown Status
             */
            Error(-1),
            /**
             * Latest build version in use
             */
            Latest(0),
            /**
             * The build must be updated.
             */
            UpdateNeeded(1),
            /**
             * There are updates available, but the current build can still be used.
             */
            UpdateAvailable(2);

            private final int code;

            Build(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }

        public enum Patch {
            /**
             * Unknown Status
             */
            Error(-1),
            /**
             * Latest patch version in use
             */
            Latest(0),
            /**
             * Patch files are not the latest version.
             */
            UpdateNeeded(1),
            /**
             * Downloading in progress, but with old files that are available for use.
             */
            Downloading(2),
            /**
             * Paused by User, but Old files are available for use.
             * Resume can continue the download process.
             */
            Paused(3);

            private final int code;

            Patch(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }
    }

    public interface ICheckBuildHandler {
        void onCheckBuildResult(BuildStatus buildStatus, Error error);
    }

    /**
     * One shared connection object, so every bindService and unbindService call uses the same
     * instance.
     */
    private static ServiceConnection _downloaderConnection = null;

    /**
     * Created on first use. Both the start task and the stop task bind through this instance.
     */
    private static ServiceConnection getDownloaderConnection() {
        if (_downloaderConnection == null) {
            _downloaderConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    NXLog.d("Downloader is bound.");
                    // Casts the binder, registers the progress handler, and then calls start(), so
                    // progress callbacks are in place before the download runs.
                    _binder = (NXPatcherDownloadService.DownloaderBinder) service;
                    _binder.registerProgressHandler(_downloaderHandler);
                    _binder.start();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    NXLog.i("Downloader is unbound");
                    // Clears only the binder. The handler and group state stay as they were.
                    _binder = null;
                }
            };
        }

        return _downloaderConnection;
    }

    /**
     * Set while the service is bound. StopDownloadAsyncTask uses it to stop the download directly.
     */
    private static NXPatcherDownloadService.DownloaderBinder _binder = null;

    /**
     * Summary of the failed files passed to deprecated handlers.
     */
    public static class FilesInfo {
        private int _count;
        private long _size;
        private List<File> _files;

        /**
         * _size sums getSize() over the files and _count is the list length. An empty list gives
         * zero for both.
         */
        FilesInfo(List<File> files) {
            _files = files;
            _count = files.size();

            for (File file : _files) {
                _size += file.getSize();
            }
        }

        public long getSize() {
            return _size;
        }

        public int getCount() {
            return _count;
        }
    }

    /**
     * A path that is not among the download targets is ignored. Nothing is done when no patch is
     * loaded.
     */
    private static void setFileDownloadCompleted (String filePath) {
        if (_patch == null) {
            return;
        }

        Map<String, File> downloadTargetFiles = _patch.getDownloadTargetFiles();
        if (downloadTargetFiles.containsKey(filePath)) {
            NXLog.d(filePath + " is Download Completed.");
            downloadTargetFiles.get(filePath).setFileState(File.FileState.Completed);
        }
    }

    /**
     * Keeps the union of paths across all groups of _patch and has NXFileManager delete every
     * other resource file. _patch must already be loaded.
     */
    private static void deleteFilesNotInPatch(Context context) {
        Map<String, Map<String, File>> files = _patch.getFiles();

        Set<String> group = files.keySet();
        Set<String> files2Save = new HashSet<>();

        for (String groupName : group) {
            files2Save.addAll(files.get(groupName).keySet());
        }

        NXFileManager.deleteFilesNotIn(context, files2Save);
    }

    /**
     * Reads a String constant by reflection from an optional ads event class and passes it to that
     * library's static trackingEvent(String). A null or empty name skips the call.
     */
    private static void invokeTrackingEventMethod(String method) {
        String eventName = (String) NXReflection.readField("com.callalin.platform.ads.NXPToyAdsEventConstants", method);
        if (!TextUtils.isEmpty(eventName)) {
            NXReflection.invokeStaticMethod("com.callalin.platform.ads.NXPToyAds", "trackingEvent", new Class[]{String.class}, eventName);
        }
    }

    /**
     * Returns an empty string when no patch is loaded, never null.
     */
    static String getPatchFileBaseUrl() {
        return _patch != null ? _patch.getPatchFileBaseUrl() : "";
    }

    /**
     * Caller settings with defaults. loadConfig(JSONObject, String) saves server values in the
     * "nxpub_sdk_config" preferences, and loadConfig() copies only the keys present there over the
     * current fields, so absent keys keep what the caller set.
     */
    public static class Config {
        private boolean useNewApi = true;
        private boolean autoMoveToMarket = false;
        private String appId = null;
        private int conDownload = 20;
        private boolean allowCellular = true;
        private String downloadCompletedMessage = null;
        private String downloadProgressMessage = null;
        private String downloadPausedMessage = null;
        private String downloadFailedMessage = null;
        private java.io.File fileRoot = null;
        private boolean debugMode = false;
        private String language = null;

        private String textureFormat = null;
        private int qualityLevel = 0;

        private String streamingAssetsPath = null;
        /**
         * Multiplies the remaining download bytes in startDownloadInternal's free-space test. At
         * 1.0 the free space must be at least the remaining bytes.
         */
        private double storageRate = 1.0f;
        private boolean systemDebug = false;

        private String marketUrl = "";

        /**
         * Keys read from the server config JSON. Several match the preference keys written in
         * loadConfig, and the failed-message key matches its localization key.
         */
        final String NXPatchConfigEnableSdkConfig = "enable_sdk_config";
        final String NXPatchConfigAppId = "app_id";
        final String NXPatchConfigAutoMoveToMarket = "auto_move_to_market";
        final String NXPatchConfigAllowsCellular = "allows_cellular";
        final String NXPatchConfigConcurrentDownload = "concurrent_download";
        final String NXPatchConfigDownloadCompletedMessage = "download_completed_message";
        final String NXPatchConfigDownloadContinueMessage = "download_continue_message";
        final String NXPatchConfigDownloadProgressMessage = "download_progress_message";
        final String NXPatchConfigDownloadPausedMessage = "download_paused_message";
        final String NXPatchConfigDownloadFailedMessage = "error_download_fail";
        final String NXPatchConfigDebugMode = "debug_mode";
        final String NXPatchConfigLanguage = "language";
        final String NXPatchConfigTextureFormat = "texture_encoding_type";
        final String NXPatchConfigQualityLevel = "quality_level";
        final String NXPatchConfigStreamingAssetsPath = "streaming_assets_path";
        final String NXPatchConfigStorageRate = "storage_rate";
        final String NXPatchConfigUseNewApi = "use_new_api";
        final String NXPatchConfigMarketUrl = "market_url";

        public boolean getUseNewApi() {
            return useNewApi;
        }

        public void setUseNewApi(boolean useNewApi) {
            this.useNewApi = useNewApi;
        }

        /**
         * True when either the caller set debug mode or the system debug property was "true" when
         * this Config was created.
         */
        public boolean isDebugMode() {
            return debugMode || systemDebug;
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        public boolean getAutoMoveToMarket() {
            return autoMoveToMarket;
        }

        public void setAutoMoveToMarket(boolean autoMoveToMarket) {
            this.autoMoveToMarket = autoMoveToMarket;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public int getConcurrentNumber() { return conDownload; }

        public void setConcurrentNumber(int number) { conDownload = number; }

        public boolean getAllowCellular() {
            return allowCellular;
        }

        public void setAllowCellular(boolean allowCellular) {
            this.allowCellular = allowCellular;
        }

        /**
         * A null or blank custom message falls back to the localized text for
         * "download_completed_message".
         */
        public String getDownloadCompletedMessage() {

            if (isNullOrEmpty(downloadCompletedMessage)) {

                String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "download_completed_message", "Download completed.");
                return message;
            }

            return downloadCompletedMessage;
        }

        public void setDownloadCompletedMessage(String downloadCompletedMessage) {
            this.downloadCompletedMessage = downloadCompletedMessage;
        }

        public String getDownloadProgressMessage() {
            if (isNullOrEmpty(downloadProgressMessage)) {

                String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "download_progress_message", "Download {p} in progress...");
                return message;
            }
            return downloadProgressMessage;
        }

        public void setDownloadProgressMessage(String downloadProgressMessage) {
            this.downloadProgressMessage = downloadProgressMessage;
        }

        public String getDownloadPausedMessage() {
            if (isNullOrEmpty(downloadPausedMessage)) {

                String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "download_paused_message", "Download has been stopped due to network issues.");
                return message;

            }

            return downloadPausedMessage;
        }

        public void setDownloadPausedMessage(String downloadPausedMessage) {
            this.downloadPausedMessage = downloadPausedMessage;
        }

        public String getDownloadFailedMessage() {
            if (isNullOrEmpty(downloadFailedMessage)) {

                String message = NXPatcherLocalizationManager.getLocalizedString(getContext(), "error_download_fail", "Patch download failed.");
                return message;
            }

            return downloadFailedMessage;
        }

        public void setDownloadFailedMessage(String downloadFailedMessage) {
            this.downloadFailedMessage = downloadFailedMessage;
        }

        public java.io.File getFileRoot() {
            return fileRoot;
        }

        public void setFileRoot(java.io.File fileRoot) {
            this.fileRoot = fileRoot;
        }

        public String getStreamingAssetsPath() {
            return streamingAssetsPath;
        }

        public void setStreamingAssetsPath(String streamingAssetsPath) {
            this.streamingAssetsPath = streamingAssetsPath;
        }

        public double getStorageRate() {
            return storageRate;
        }

        public void setStorageRate(double storageRate) {
            this.storageRate = storageRate;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

        public void setMarketUrl(String marketUrl) {
            this.marketUrl = marketUrl;
        }

        /**
         * Reads a system property once. "true" in any letter case sets systemDebug, and a failure
         * to read it leaves it false.
         */
        private Config() {
            try {
                systemDebug = "true".equalsIgnoreCase(NXSystemInfo.getSystemProp("debug.com.nexon.pub.bar"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getTextureFormat() {
            return textureFormat;
        }

        public void setTextureFormat(String format) {
            this.textureFormat = format;
        }

        public void setTextureFormat(ResourceConfig.TextureFormat format) {
            this.textureFormat = format.getValue();
        }

        public int getQualityLevel() {
            return qualityLevel;
        }

        public void setQualityLevel(int level) {
            this.qualityLevel = level;
        }

        /**
         * Each factory starts from a new Config, so all other fields keep their defaults, and the
         * system property is read again.
         */
        public static Config make(String appId) {
            Config config = new Config();
            config.setAppId(appId);
            return config;
        }

        public static Config make(java.io.File fileRoot) {
            Config config = new Config();
            config.setFileRoot(fileRoot);
            return config;
        }

        public static Config make(boolean autoMoveToMarket) {
            Config config = new Config();
            config.setAutoMoveToMarket(autoMoveToMarket);
            return config;
        }

        public static Config make(java.io.File fileRoot, boolean autoMoveToMarket, String appId) {
            Config config = new Config();
            config.setAutoMoveToMarket(autoMoveToMarket);
            config.setFileRoot(fileRoot);
            config.setAppId(appId);
            return config;
        }

        /**
         * Omits null strings and a quality level of 0. The numbers and booleans are always
         * written.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("max_download", conDownload);
                json.put("auto_market", autoMoveToMarket);

                if (fileRoot != null) {
                    json.put("file_root", fileRoot.getAbsolutePath());
                }

                if (appId != null) {
                    json.put("app_id", appId);
                }

                if (downloadCompletedMessage != null) {
                    json.put("msg_complete", downloadCompletedMessage);
                }

                if (downloadProgressMessage != null) {
                    json.put("msg_progress", downloadProgressMessage);
                }

                json.put("allow_cell", allowCellular);

                if (language != null) {
                    json.put("config_language", language);
                }

                if (textureFormat != null) {
                    json.put("config_texture_format", textureFormat);
                }

                if (qualityLevel != 0) {
                    json.put("config_quality_level", qualityLevel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * A null config or an empty language applies the saved values only. When enable_sdk_config
         * is false, every saved server setting is cleared and the method returns without
         * reapplying, so the in-memory values stay. Otherwise each known key is saved or, if
         * absent, removed; the four messages are saved per language; and loadConfig() applies the
         * result.
         */
        public void loadConfig(JSONObject config, String language) {
            if (config == null || language.length() <= 0) {
                loadConfig();
                return;
            }

            try {
                SharedPreferences.Editor editor = NXSystemInfo.getPreferences(_contextRef.get(), "nxpub_sdk_config").edit();
                // Clearing and returning here means values applied by an earlier loadConfig()
                // remain in the fields until the process restarts.
                if (config.has(NXPatchConfigEnableSdkConfig) && !config.getBoolean(NXPatchConfigEnableSdkConfig)) {
                    editor.clear();
                    editor.apply();
                    return;
                }

                if (config.has(NXPatchConfigAutoMoveToMarket)) {
                    editor.putBoolean("auto_move_to_market", config.getBoolean(NXPatchConfigAutoMoveToMarket));
                } else {
                    editor.remove("auto_move_to_market");
                }

                if (config.has(NXPatchConfigAllowsCellular)) {
                    editor.putBoolean("allows_cellular", config.getBoolean(NXPatchConfigAllowsCellular));
                } else {
                    editor.remove("allows_cellular");
                }

                if (config.has(NXPatchConfigConcurrentDownload)) {
                    editor.putInt("concurrent_download", config.getInt(NXPatchConfigConcurrentDownload));
                } else {
                    editor.remove("concurrent_download");
                }

                if (config.has(NXPatchConfigStorageRate)) {
                    // Stored as a float, so a rate such as 1.1 comes back as the nearest float
                    // value.
                    editor.putFloat("storage_rate", (float)config.getDouble(NXPatchConfigStorageRate));
                } else {
                    editor.remove("storage_rate");
                }

                if (config.has(NXPatchConfigUseNewApi)) {
                    editor.putBoolean("use_new_api", config.getBoolean(NXPatchConfigUseNewApi));
                } else {
                    editor.remove("use_new_api");
                }

                if (config.has(NXPatchConfigMarketUrl)) {
                    editor.putString("market_url", config.getString(NXPatchConfigMarketUrl));
                } else {
                    editor.remove("market_url");
                }

                // Each message is saved through NXPatcherLocalizationManager under its key, using
                // the entry for the chosen language.
                NXPatcherLocalizationManager.saveLocalizedString(editor, config, NXPatchConfigDownloadProgressMessage, language);
                NXPatcherLocalizationManager.saveLocalizedString(editor, config, NXPatchConfigDownloadCompletedMessage, language);
                NXPatcherLocalizationManager.saveLocalizedString(editor, config, NXPatchConfigDownloadPausedMessage, language);
                NXPatcherLocalizationManager.saveLocalizedString(editor, config, NXPatchConfigDownloadFailedMessage, language);

                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            loadConfig();
        }

        /**
         * Keys absent from preferences leave the current fields unchanged. The getter defaults are
         * used only if a stored value cannot be read as its type.
         */
        public void loadConfig() {
            SharedPreferences pref = NXSystemInfo.getPreferences(_contextRef.get(), "nxpub_sdk_config");

            if (pref.contains("auto_move_to_market")) {
                setAutoMoveToMarket(pref.getBoolean("auto_move_to_market", false));
            }

            if (pref.contains("allows_cellular")) {
                setAllowCellular(pref.getBoolean("allows_cellular", true));
            }

            if (pref.contains("concurrent_download")) {
                setConcurrentNumber(pref.getInt("concurrent_download", 2));
            }

            if (pref.contains("storage_rate")) {
                setStorageRate(pref.getFloat("storage_rate", 1.0f));
            }

            if (pref.contains("use_new_api")) {
                setUseNewApi(pref.getBoolean("use_new_api", false));
            }

            if (pref.contains("download_progress_message")) {
                setDownloadProgressMessage(pref.getString("download_progress_message", "Download {p} in progress..."));
            }

            if (pref.contains("download_completed_message")) {
                setDownloadCompletedMessage(pref.getString("download_completed_message", "Download completed."));
            }

            if (pref.contains("download_paused_message")) {
                setDownloadPausedMessage(pref.getString("download_paused_message", "Download has been stopped due to network issues."));
            }

            if (pref.contains("error_download_fail")) {
                setDownloadFailedMessage(pref.getString("error_download_fail", "Patch download failed."));
            }

            if (pref.contains("market_url")) {
                setMarketUrl(pref.getString("market_url", ""));
            }
        }
    }

    /**
     * The TextureFormat strings are what Config.setTextureFormat stores and what toJson sends as
     * config_texture_format.
     */
    public static class ResourceConfig {
        public enum TextureFormat {
            ETC("etc"),
            ETC1("etc1"),
            ETC1A("etc1-alpha"),
            PVRTC("pvrtc"),
            ATC("atc"),
            ASTC("astc"),
            ETC2("etc2"),
            DXT("dxt");

            private final String format;

            TextureFormat(String format){
                this.format = format;
            }

            public String getValue(){
                return format;
            }
        }
    }
}
