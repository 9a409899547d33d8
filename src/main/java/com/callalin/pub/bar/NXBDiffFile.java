package com.callalin.pub.bar;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An xdelta3 patch that turns the previous version of a file into the current one. JSON:
 * {"path": "...", "hash": "md5", "size": N, "url": "..."}.
 */
class NXBDiffFile implements Serializable {
    private final String path;
    private final String hash;
    private final long size;
    private final String url;

    NXBDiffFile(JSONObject data) {
        path = data.optString("path");
        hash = data.optString("hash");
        size = data.optLong("size");
        url = data.optString("url");
    }

    String getPath() {
        return path;
    }

    String getHash() {
        return hash;
    }

    long getSize() {
        return size;
    }

    String getTempFilePath() {
        return path;
    }

    String getUrl() {
        return url;
    }
}
