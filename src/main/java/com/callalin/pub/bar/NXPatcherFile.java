package com.callalin.pub.bar;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One file of a patch group: its relative path, MD5 hash, size and download URL. JSON (as the
 * patch data lists it): {"hash": "md5", "size": N, "url": "...", "bdiff": {...}}; the patch adds
 * "group". Saved with the patch, so it holds no Context or JSON.
 */
class NXPatcherFile implements Serializable {

    enum FileState {
        None,
        NeedDownload,
        NeedBDiffDownload,
        Completed,
        DownloadFail
    }

    private final String path;
    private final String groupName;
    private final String hash;
    private final long size;
    private final String url;
    private final NXBDiffFile bDiffFile;
    private FileState fileState = FileState.None;

    NXPatcherFile(String filePath, JSONObject data) {
        path = filePath;
        groupName = data.optString("group");
        hash = data.optString("hash");
        size = data.optLong("size");
        url = data.optString("url");
        JSONObject bdiff = data.optJSONObject("bdiff");
        bDiffFile = bdiff == null ? null : new NXBDiffFile(bdiff);
    }

    String getPath() {
        return path;
    }

    String getGroupName() {
        return groupName;
    }

    String getHash() {
        return hash;
    }

    long getSize() {
        return size;
    }

    /**
     * The URL the file downloads from.
     */
    String getUrl() {
        return url;
    }

    /**
     * The file's path under its group's temp directory.
     */
    String getTempFilePath() {
        return path;
    }

    NXBDiffFile getBDiffFile() {
        return bDiffFile;
    }

    FileState getFileState() {
        return fileState;
    }

    void setFileState(FileState fileState) {
        this.fileState = fileState;
    }
}
