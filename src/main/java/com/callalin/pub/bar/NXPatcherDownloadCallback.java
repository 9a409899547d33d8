package com.callalin.pub.bar;

/**
 * What a download task tells its manager. Paths are the task's download paths.
 */
interface NXPatcherDownloadCallback {
    /**
     * @param contentLength bytes read since the last call.
     */
    void onProgress(long contentLength);

    void onComplete(String originFilePath);

    void onError(String originFilePath, int errorCode, String errorMessage);

    void onPause(String path, long downloaded);
}
