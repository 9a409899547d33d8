/*
 * Runs one HTTP GET for a file on whatever thread executes it, resuming from the length already on
 * disk, and reports through the callback: progress for each written chunk, then completion or an
 * error. Another thread stops it with cancel(), which the loop checks between chunks, and
 * isRunning() turns false once run() has finished.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file with an HTTP GET into its download path. A part already there is
 * continued with a Range request; a server that answers the whole file again overwrites it.
 */
class NXPatcherDownloadTask implements Runnable {
    /**
     * Negative so they stay apart from the HTTP status codes that run() also passes to onError.
     */
    static final int ERROR_CANCELED = -2;
    static final int ERROR_IO = -1;
    private static final int BUFFER_SIZE = 16 * 1024;

    private final String downloadPath;
    private final String url;
    private final NXPatcherDownloadCallback callback;
    private volatile boolean running = true;
    private volatile boolean canceled = false;

    NXPatcherDownloadTask(String downloadPath, String url, NXPatcherDownloadCallback callback, Context context) {
        this.downloadPath = downloadPath;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            if (canceled) {
                callback.onError(downloadPath, ERROR_CANCELED, "canceled");
                return;
            }

            File file = new File(downloadPath);
            // The bytes on disk are the resume offset, so 4096 bytes already there send "Range:
            // bytes=4096-".
            long existing = file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(NXNetwork.TIME_OUT_MILLISECONDS);
            connection.setReadTimeout(NXNetwork.TIME_OUT_MILLISECONDS);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }

            int status = connection.getResponseCode();
            // A 416 counts as done only when a Range was sent; without one it falls to the error
            // below.
            if (status == 416 && existing > 0) {
                // The part on disk is already the whole file.
                callback.onComplete(downloadPath);
                return;
            }
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                callback.onError(downloadPath, status, "HTTP " + status + " " + url);
                return;
            }

            // A 206 answer appends after the existing bytes, while a 200 answer holds the whole
            // file, so the stream opens without append and truncates what was there.
            boolean append = status == HttpURLConnection.HTTP_PARTIAL;
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // A chunk read after cancel is dropped, while bytes already written stay on
                    // disk for a later resume.
                    if (canceled) {
                        callback.onError(downloadPath, ERROR_CANCELED, "canceled");
                        return;
                    }
                    out.write(buffer, 0, read);
                    callback.onProgress(read);
                }
            }
            callback.onComplete(downloadPath);
        } catch (IOException e) {
            // An I/O failure after cancel() is reported as canceled rather than as an I/O error.
            callback.onError(downloadPath, canceled ? ERROR_CANCELED : ERROR_IO, e.toString());
        } finally {
            running = false;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    boolean isRunning() {
        return running;
    }

    void cancel() {
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }
}
