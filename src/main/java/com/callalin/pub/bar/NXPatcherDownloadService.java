/*
 * The binder's start() and onStartCommand may arrive in either order. Both run under the service's
 * monitor, and the download begins only once _startRequested and _started are both true. Manager
 * callbacks carry a generation number, so those from an ended download are dropped. Each file's
 * completion or error goes through fileFinished. When the count reaches the file total,
 * finishDownload reports every file's state. reset() then clears per-run state so a still-bound
 * service can run again.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Foreground service that downloads the files NXPatcher saved for download
 * (NXFileManager.saveDownloadFilesInfo) through NXPatcherDownloadManager, checks each file's MD5,
 * and tells the bound NXPatcher through its IDownloaderHandler. Started and bound by
 * NXPatcher.startDownload; the binder's start() begins the download once the service runs.
 * Stopped through the binder or the action DOWNLOAD_STOP.
 */
public class NXPatcherDownloadService extends Service {
    /**
     * Accepted both as a start-command action and as a bind action; either path calls
     * stopDownload.
     */
    static final String ACTION_DOWNLOAD_STOP = "com.callalin.pub.bar.action.DOWNLOAD_STOP";
    private static final String CHANNEL_ID = "com.callalin.pub.bar.download";
    /**
     * The foreground notification and every later update share this id, so each one replaces the
     * previous notification.
     */
    private static final int NOTIFICATION_ID = 28300;
    /**
     * Milliseconds between speed reports and progress-notification updates.
     */
    private static final long SPEED_REPORT_INTERVAL = 1000;

    /**
     * Static so isDownloading can be asked without binding. It is true from beginDownload until
     * finishDownload, cancellation or a stop without a running manager.
     */
    private static volatile boolean _isDownloading = false;

    /**
     * What the service tells NXPatcher.
     */
    interface IDownloaderHandler {
        void onProgress(long downloadedSize, int downloadedCount);

        void onComplete(Map<String, NXPatcher.File> failedFiles);

        void onStop();

        void onError(NXPatcher.Error error);

        /**
         * @param background true when the app went to the background.
         */
        void onChangeAppState(boolean background);

        void onDownloaded(String filePath, String fileSrc);
    }

    /**
     * What the download manager tells the service.
     */
    interface DownloadServiceCallBack {
        void setPaused(boolean paused);

        void onCancel();

        void onProgress(long downloaded);

        void onComplete(String filePath);

        void onError(String filePath, int errorCode, String errorMessage);

        void onPause(String filePath, long downloaded);
    }

    /**
     * The handle NXPatcher binds to.
     */
    public class DownloaderBinder extends Binder {
        void registerProgressHandler(IDownloaderHandler handler) {
            _handler = handler;
        }

        void unregisterProgressHandler() {
            _handler = null;
        }

        /**
         * Begins the download once the service has started; a stopped service tells onStop.
         */
        void start() {
            // Same lock as onStartCommand. Example: start() first finds _started false and only
            // records the request; a later onStartCommand then sees _startRequested and begins.
            synchronized (NXPatcherDownloadService.this) {
                _startRequested = true;
                if (_stopped) {
                    notifyStop();
                } else if (_started) {
                    beginDownload();
                }
            }
        }

        void stop() {
            stopDownload();
        }
    }

    private final DownloaderBinder _binder = new DownloaderBinder();
    /** Counts the downloads, so callbacks of an ended download are dropped. */
    private volatile int _generation = 0;

    /**
     * Each new manager gets a higher number, and reset() bumps it again. Example: a run under
     * generation 3 is reset to 4, so a late onComplete from run 3 is ignored.
     */
    private DownloadServiceCallBack newCallBack() {
        final int generation = ++_generation;
        return new DownloadServiceCallBack() {
            @Override
            public void setPaused(boolean paused) {
                _paused = paused;
            }

            @Override
            public void onCancel() {
                if (generation == _generation) {
                    onDownloadCancel();
                }
            }

            @Override
            public void onProgress(long downloaded) {
                if (generation == _generation) {
                    onDownloadProgress(downloaded);
                }
            }

            @Override
            public void onComplete(String filePath) {
                if (generation == _generation) {
                    onFileComplete(filePath);
                }
            }

            @Override
            public void onError(String filePath, int errorCode, String errorMessage) {
                if (generation == _generation) {
                    onFileError(filePath, errorCode, errorMessage);
                }
            }

            @Override
            public void onPause(String filePath, long downloaded) {
                // Marks the service paused and swaps in a non-ongoing paused notification.
                _paused = true;
                showNotification(NXPatcher.getConfig().getDownloadPausedMessage(), false);
            }
        };
    }
    private volatile IDownloaderHandler _handler;
    private NXPatcherDownloadManager _manager;
    /**
     * These four flags are meant to be read and written under the service's monitor.
     */
    private boolean _started = false;
    private boolean _startRequested = false;
    private boolean _stopped = false;
    private boolean _paused = false;

    /** Files of this download by temp path (group/path), in download order. */
    private final Map<String, NXPatcher.File> _files = new LinkedHashMap<>();
    /**
     * _finishedCount counts completed and failed files alike; _completedCount counts only files
     * that passed the check.
     */
    private int _finishedCount = 0;
    private int _completedCount = 0;
    /**
     * _prevSize and _prevCount come from earlier sessions and are added to this run's figures, so
     * progress resumes where it stopped. _totalSize is the whole patch, used for the percentage.
     */
    private long _prevSize = 0;
    private int _prevCount = 0;
    private long _totalSize = 0;
    private long _lastSpeedReport = 0;
    private long _downloaded = 0;
    /**
     * Set to 1 when the service first starts, on the basis that an activity is visible at that
     * moment.
     */
    private int _startedActivities = 0;

    private final Application.ActivityLifecycleCallbacks _appStateCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Only the 0 to 1 transition reports foreground.
            if (_startedActivities++ == 0 && _handler != null) {
                _handler.onChangeAppState(false);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the 1 to 0 transition reports background.
            if (--_startedActivities == 0 && _handler != null) {
                _handler.onChangeAppState(true);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static boolean isDownloading() {
        return _isDownloading;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A stop-action bind still returns the binder after stopping.
        if (intent != null && ACTION_DOWNLOAD_STOP.equals(intent.getAction())) {
            stopDownload();
        }
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request returns before startForeground, so it never promotes the service.
        if (intent != null && ACTION_DOWNLOAD_STOP.equals(intent.getAction())) {
            stopDownload();
            return START_NOT_STICKY;
        }

        // Every ordinary start command promotes the service, showing the progress message with {p}
        // replaced by 0%.
        startForeground(NOTIFICATION_ID, buildNotification(NXPatcher.getConfig().getDownloadProgressMessage().replace("{p}", "0%"), true));
        synchronized (this) {
            // The lifecycle callbacks are registered only on the first start, so repeated start
            // commands do not double-count activities.
            if (!_started) {
                _started = true;
                _startedActivities = 1;
                getApplication().registerActivityLifecycleCallbacks(_appStateCallbacks);
            }
            if (_startRequested && !_stopped) {
                beginDownload();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters only what onStartCommand registered.
        if (_started) {
            getApplication().unregisterActivityLifecycleCallbacks(_appStateCallbacks);
        }
        super.onDestroy();
    }

    private Notification buildNotification(String message, boolean ongoing) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; re-creating an existing channel with the
        // same values does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(message)
                .setOngoing(ongoing)
                .build();
    }

    private void showNotification(String message, boolean ongoing) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, buildNotification(message, ongoing));
    }

    /**
     * Queues every saved file that is not yet complete in the temp directory.
     */
    private void beginDownload() {
        // A manager already exists, so this run is under way and a second trigger is ignored.
        if (_manager != null) {
            return;
        }

        Context context = getApplicationContext();
        List<NXPatcher.File> files = NXFileManager.loadDownloadFilesInfo(context);
        if (files == null) {
            NXLog.e("No download files info");
            if (_handler != null) {
                _handler.onError(NXPatcher.Error.noSuchFileOrDirectory());
            }
            finishService();
            return;
        }

        Map<String, Object> prev = NXFileManager.loadPrevPatchInformation(context);
        // A missing key or a value of another type counts as 0.
        _prevSize = prev.get("com.callalin.pub.bar.patch.size.prev") instanceof Long ? (Long) prev.get("com.callalin.pub.bar.patch.size.prev") : 0;
        _prevCount = prev.get("com.callalin.pub.bar.patch.count.prev") instanceof Integer ? (Integer) prev.get("com.callalin.pub.bar.patch.count.prev") : 0;
        _totalSize = prev.get("com.callalin.pub.bar.patch.size_total") instanceof Long ? (Long) prev.get("com.callalin.pub.bar.patch.size_total") : 0;

        _isDownloading = true;
        _finishedCount = 0;
        _completedCount = 0;
        // Concurrency is at least 1, so a configured 0 or negative value still downloads one file
        // at a time.
        _manager = new NXPatcherDownloadManager(context, newCallBack(), Math.max(1, NXPatcher.getConfig().getConcurrentNumber()));
        for (NXPatcher.File file : files) {
            // The key is group/path, the same string relativeTempPath derives from the manager's
            // absolute path. Two files with the same key collapse into one entry.
            _files.put(NXFileManager.pathCombine(file.getGroupName(), file.getPath()), file);
        }

        // No files means finishing at once: with 0 completed of 0, the result counts as not
        // failed.
        if (_files.isEmpty()) {
            finishDownload();
            return;
        }
        for (NXPatcher.File file : _files.values()) {
            _manager.requestDownload(context, file);
        }
    }

    private void stopDownload() {
        synchronized (this) {
            // Set under the lock so a later start() sees it and reports onStop instead of
            // downloading.
            _stopped = true;
        }
        // A running manager reports its end through onCancel. Otherwise the stop is reported and
        // the service finished right here.
        if (_manager != null && _manager.isManagerRunning()) {
            _manager.cancelAll();
        } else {
            _isDownloading = false;
            notifyStop();
            finishService();
        }
    }

    private void notifyStop() {
        if (_handler != null) {
            _handler.onStop();
        }
    }

    private void finishService() {
        // true removes the notification, unlike finishDownload, which keeps its final message.
        stopForeground(true);
        stopSelf();
        // Runs after stopSelf because a bound service stays alive and must be ready for another
        // start().
        reset();
    }

    /**
     * A service kept alive by its binding starts the next download afresh.
     */
    private synchronized void reset() {
        // The bump invalidates every callback of the ended manager. _started and the
        // earlier-session figures stay; beginDownload reloads the latter.
        _generation++;
        _manager = null;
        _startRequested = false;
        _stopped = false;
        _paused = false;
        _files.clear();
        _finishedCount = 0;
        _completedCount = 0;
        _lastSpeedReport = 0;
        _downloaded = 0;
    }

    private void onDownloadCancel() {
        _isDownloading = false;
        NXReport.getInstance().reportDownloadSpeed(true);
        notifyStop();
        finishService();
    }

    private void onDownloadProgress(long downloaded) {
        synchronized (this) {
            _downloaded = downloaded;
        }
        NXReport.getInstance().saveDownloadSizeReal(downloaded);
        long now = System.currentTimeMillis();
        // Throttled to once per SPEED_REPORT_INTERVAL. Example: _totalSize 1000, _prevSize 200,
        // downloaded 300 gives 50%.
        if (now - _lastSpeedReport >= SPEED_REPORT_INTERVAL) {
            _lastSpeedReport = now;
            NXReport.getInstance().reportDownloadSpeed(false);
            // At least 1 avoids dividing by zero when the total is unknown; the result is capped
            // at 100%.
            long total = Math.max(_totalSize, 1);
            long percent = Math.min(100, (_prevSize + downloaded) * 100 / total);
            showNotification(NXPatcher.getConfig().getDownloadProgressMessage().replace("{p}", percent + "%"), true);
        }
        if (_handler != null) {
            // The count includes only files that completed, not failed ones.
            _handler.onProgress(_prevSize + downloaded, _prevCount + _completedCount);
        }
    }

    /**
     * A file arrived at its temp path: it counts as done when its MD5 is the patch's, else it is
     * deleted and failed.
     */
    private void onFileComplete(String filePath) {
        // A path that maps to no queued file is ignored and not counted toward the finished total.
        NXPatcher.File file = _files.get(relativeTempPath(filePath));
        if (file == null) {
            return;
        }

        Context context = getApplicationContext();
        if (NXFileManager.fileExistsOnTempPath(context, file, true)) {
            file.setFileState(NXPatcherFile.FileState.Completed);
            long size;
            int count;
            synchronized (this) {
                // The counters are shared with other manager callbacks, hence the lock.
                count = _prevCount + ++_completedCount;
                size = _prevSize + _downloaded;
            }
            if (_handler != null) {
                _handler.onProgress(size, count);
                _handler.onDownloaded(file.getPath(), filePath);
            }
        } else {
            NXLog.e(file.getPath() + " hash mismatch.");
            file.setFileState(NXPatcherFile.FileState.DownloadFail);
            // The failed temp file is removed so a later run downloads it again.
            NXFileManager.deleteTempFile(context, NXFileManager.pathCombine(file.getGroupName(), file.getPath()));
        }
        fileFinished();
    }

    private void onFileError(String filePath, int errorCode, String errorMessage) {
        NXLog.e("Download error " + errorCode + " " + errorMessage);
        NXPatcher.File file = _files.get(relativeTempPath(filePath));
        if (file != null) {
            file.setFileState(NXPatcherFile.FileState.DownloadFail);
        }
        fileFinished();
    }

    private String relativeTempPath(String filePath) {
        String tempDirectory = NXFileManager.getTempFileDownloadPath(getApplicationContext(), null).getAbsolutePath();
        // Example: with temp directory T, "T/g/a.bin" becomes "g/a.bin". A null path gives "",
        // which matches no key.
        return filePath == null ? "" : filePath.replace(tempDirectory + File.separator, "");
    }

    private void fileFinished() {
        boolean last;
        synchronized (this) {
            // The run ends when finished files equal queued files, whether they completed or
            // failed.
            last = ++_finishedCount == _files.size();
        }
        if (last) {
            finishDownload();
        }
    }

    /**
     * Every file is done or failed: NXPatcher gets the files with their states.
     */
    private void finishDownload() {
        _isDownloading = false;
        NXReport.getInstance().reportDownloadSpeed(true);
        boolean failed = _completedCount < _files.size();
        showNotification(failed ? NXPatcher.getConfig().getDownloadFailedMessage() : NXPatcher.getConfig().getDownloadCompletedMessage(), false);
        // Copied before reset() clears _files; each file carries its Completed or DownloadFail
        // state.
        Map<String, NXPatcher.File> files = new HashMap<>(_files);
        stopForeground(false);
        stopSelf();
        reset();
        // Told after reset(), so the handler may start another download from onComplete.
        if (_handler != null) {
            _handler.onComplete(files);
        }
    }
}
