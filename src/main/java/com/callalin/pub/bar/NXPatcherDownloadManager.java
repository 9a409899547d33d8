/*
 * Runs patcher file downloads on a fixed thread pool and relays each task's callbacks to the
 * download service. requestDownload keys each task by group plus file path and records which temp
 * ".nx" file maps to which original path. The callbacks use that mapping to find the task and, on
 * completion, to move the temp file to its final place. cancelAll switches the status to CANCELED,
 * after which task callbacks are absorbed. Once the map is empty after a cancel, the pool is shut
 * down and the map set to null, which isManagerRunning and size treat as stopped.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NXPatcherDownloadManager implements NXPatcherDownloadCallback {

    /**
     * downloadPoolCount fixes how many downloads run at once, and further tasks wait in the
     * executor's queue.
     */
    NXPatcherDownloadManager(Context context, NXPatcherDownloadService.DownloadServiceCallBack serviceCallBack, int downloadPoolCount) {
        downloadManagerThreadPool = Executors.newFixedThreadPool(downloadPoolCount);
        mDownloadTaskMap = new ConcurrentHashMap<String, NXPatcherDownloadTask>();
        mDownloadServiceCallback = serviceCallBack;
        mDownloaded = 0L;
        mTempDirectoryPath = NXFileManager.getTempFileDownloadPath(context, null).getAbsolutePath();
        if (mDownloadFileMappingInfo == null) {
            mDownloadFileMappingInfo = new ConcurrentHashMap<String, String>();
        }

        mStatus = ManagerStatus.PROGRESS;
    }

    void requestDownload(final Context context, NXPatcher.File file) {
        mStatus = ManagerStatus.PROGRESS;
        mDownloadServiceCallback.setPaused(false);

        String fileName;
        String tempFileName;
        String url;
        String taskId;

        // A file marked for a binary diff downloads its diff file instead of the full file, using
        // the diff's path, temp path and URL.
        if(file.getFileState() == NXPatcherFile.FileState.NeedBDiffDownload) {
            fileName = file.getBDiffFile().getPath();
            tempFileName = file.getBDiffFile().getTempFilePath() + ".nx";
            url = file.getBDiffFile().getUrl();
            taskId = NXFileManager.pathCombine(file.getGroupName(), fileName);
        }
        else {
            fileName = file.getPath();
            tempFileName = file.getTempFilePath() + ".nx";
            url = file.getUrl();
            taskId = NXFileManager.pathCombine(file.getGroupName(), fileName);
        }

        // Only a task that still reports running blocks a new request with the same id. A stopped
        // entry is overwritten below.
        if (isTaskIdExists(taskId)) {
            return;
        }

        // The key is the group joined to the temp name, which is what getOriginFile recovers from
        // a download path after stripping the temp directory. The value is the same string as
        // taskId, so getTaskId finds the map entry again.
        mDownloadFileMappingInfo.put(file.getGroupName() + "/" + tempFileName, NXFileManager.pathCombine(file.getGroupName(), fileName));
        String downloadPath = NXFileManager.getTempFileDownloadPath(context, NXFileManager.pathCombine(file.getGroupName(), tempFileName)).getAbsolutePath();

        NXLog.i(String.format("%s | %s will download by patcher.", fileName, downloadPath));
        NXPatcherDownloadTask downloadTask = new NXPatcherDownloadTask(downloadPath, url, this, context);

        mDownloadTaskMap.put(taskId, downloadTask);
        downloadManagerThreadPool.submit(downloadTask);
    }

    /**
     * Returns -1 once the task map has been released after a cancel.
     */
    int size() {
        return mDownloadTaskMap != null ? mDownloadTaskMap.size() : -1;
    }

    enum ManagerStatus {
        PROGRESS(200),
        CANCELED(201);

        private int status = 0;
        public int getStatus() {
            return status;
        }

        ManagerStatus(int status) {
            this.status = status;
        }
    }

    private Map<String, NXPatcherDownloadTask> mDownloadTaskMap;
    private ExecutorService downloadManagerThreadPool;

    private NXPatcherDownloadService.DownloadServiceCallBack mDownloadServiceCallback;

    private long mDownloaded;

    private String mTempDirectoryPath;
    private Map<String, String> mDownloadFileMappingInfo;
    private ManagerStatus mStatus;

    void cancelAll() {
        // Acts only once; calls made after a cancel do nothing. With no task left, nothing drains
        // the map, so it is released here.
        if (isManagerRunning() && !isCanceled()) {
            synchronized (this) {
                // The status is set before the tasks are cancelled, so that their onComplete and
                // onError callbacks take the CANCELED branch.
                mStatus = ManagerStatus.CANCELED;
                Iterator<NXPatcherDownloadTask> iterator = mDownloadTaskMap.values().iterator();
                while (iterator.hasNext()) {
                    NXPatcherDownloadTask task = iterator.next();
                    if (task != null && task.isRunning()) {
                        task.cancel();
                    }
                }
                if (mDownloadTaskMap.isEmpty()) {
                    mDownloadTaskMap = null;
                    this.downloadManagerThreadPool.shutdown();
                }
            }
            // Runs outside the lock, after every running task has been asked to stop.
            mDownloadServiceCallback.onCancel();
        }
    }

    boolean isManagerRunning() {
        return mDownloadTaskMap != null && mStatus.equals(ManagerStatus.PROGRESS);
    }

    /**
     * Moves the finished temp file to the temp directory joined with its original relative path
     * and returns that path. With no mapping, nothing moves and "" is returned.
     */
    private String recoverDownloadedFilePath(String originFilePath) {
        String moveFilePath = getOriginFilePath(originFilePath);
        if (!moveFilePath.isEmpty()) {
            NXFileManager.moveFile(originFilePath, moveFilePath);
        }

        return moveFilePath;
    }

    private String getOriginFile(String path) {
        String originFile = "";
        if (path == null) {
            return originFile;
        }

        // 임시 디렉토리 경로를 떼어내야 매핑된 원본 경로가 반환됨.
        String tempFile = path.replace(mTempDirectoryPath + "/", "");

        // For a path made of the temp directory followed by "/g/x.bin.nx", the key is
        // "g/x.bin.nx". A null path, a blank value or a missing mapping gives "".
        String value = mDownloadFileMappingInfo.get(tempFile);
        if (value != null && !value.trim().isEmpty()) {
            originFile = value;
        }

        return originFile;
    }

    private String getOriginFilePath(String originFilePath) {
        String originFile = getOriginFile(originFilePath);
        if (originFile.trim().isEmpty()) {
            // 매핑된 값이 없는 경우 빈 STRING 반환
            return "";

        } else {
            return NXFileManager.pathCombine(mTempDirectoryPath, originFile);
        }
    }

    private String getTaskId(String originFilePath) {
        return getOriginFile(originFilePath);
    }


    private boolean isTaskIdExists(String taskId) {
        if (mDownloadTaskMap.containsKey(taskId)) {
            NXPatcherDownloadTask task = mDownloadTaskMap.get(taskId);
            if (task != null) {
                return task.isRunning();
            }
        }

        return false;
    }

    boolean isCanceled() {
        return mStatus.equals(ManagerStatus.CANCELED);
    }

    @Override
    public synchronized void onProgress(long contentLength) {
        mDownloaded += contentLength;
        if (mStatus.equals(ManagerStatus.PROGRESS)) { //canceled 된 상태에서는 호출 안되도록 처리.
            mDownloadServiceCallback.onProgress(mDownloaded);
        }
    }

    @Override
    public void onComplete(String originFilePath) {
        // The entry is removed before the status check, so even in the CANCELED case the finished
        // task leaves the map and the last one can shut the pool down.
        if (mDownloadTaskMap != null) {
            mDownloadTaskMap.remove(getTaskId(originFilePath));
        }

        if (mStatus.equals(ManagerStatus.CANCELED)) {
            synchronized (this) {
                if (mDownloadTaskMap != null && mDownloadTaskMap.isEmpty()) {
                    mDownloadTaskMap = null;
                    this.downloadManagerThreadPool.shutdown();
                }
            }
        } else {
            mDownloadServiceCallback.onComplete(recoverDownloadedFilePath(originFilePath));
        }
    }

    @Override
    public void onError(String originFilePath, int errorCode, String errorMessage) {
        // After a cancel, only errors from tasks that were themselves cancelled remove their
        // entry. Otherwise the error goes to the service with the original path, and the entry
        // stays in the map.
        if (mStatus.equals(ManagerStatus.CANCELED)) {
            NXPatcherDownloadTask task = mDownloadTaskMap.get(getTaskId(originFilePath));
            if (task == null) {
                return;
            }

            if (task.isCanceled()) {
                mDownloadTaskMap.remove(getTaskId(originFilePath));
                synchronized (this) {
                    if (mDownloadTaskMap != null && mDownloadTaskMap.isEmpty()) {
                        mDownloadTaskMap = null;
                        this.downloadManagerThreadPool.shutdown();
                    }
                }
            }
        } else {
            mDownloadServiceCallback.onError(getOriginFilePath(originFilePath), errorCode, errorMessage);
        }
    }

    @Override
    public void onPause(String path, long downloaded) {
        if (mDownloadTaskMap != null) {
            mDownloadTaskMap.remove(getTaskId(path));
        }

        // The task leaves the map so a later requestDownload can start it again. The service
        // receives 0, not the downloaded argument.
        mDownloadServiceCallback.onPause(getOriginFilePath(path), 0);
    }
}
