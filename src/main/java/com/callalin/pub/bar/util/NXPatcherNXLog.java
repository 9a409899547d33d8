/*
 * Builds JSON events for a download's start and its outcome, complete or fail, and hands each as a
 * string with the type "NXPatcher_Download" to the NXPNXLog instance's sendNXLog by reflection.
 * The shared instance keeps no state of its own; each call builds and sends one event.
 */
package com.callalin.pub.bar.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Download events for the platform's NXLog (com.callalin.platform.stat.NXPNXLog), reached by
 * name. Without that class in the app nothing is sent.
 */
public class NXPatcherNXLog {
    private static final String NXLOG_CLASS = "com.callalin.platform.stat.NXPNXLog";
    private static final String NXLOG_TYPE = "NXPatcher_Download";

    private static final NXPatcherNXLog INSTANCE = new NXPatcherNXLog();

    public static NXPatcherNXLog getInstance() {
        return INSTANCE;
    }

    public void sendDownloadStartNXLog(long downloadedSize, int totalCount, long freeSpace, Set<String> groups) {
        JSONObject log = new JSONObject();
        try {
            log.put("event", "start");
            log.put("downloaded_size", downloadedSize);
            log.put("total_count", totalCount);
            log.put("free_space", freeSpace);
            // The array takes the set's elements in the set's iteration order.
            log.put("groups", new JSONArray(groups));
        } catch (JSONException e) {
            // A failed put leaves the fields put before it, and the partial event is still sent.
            e.printStackTrace();
        }
        send(log);
    }

    public void sendDownloadCompleteEventKeys(int code, double downloadSpeed) {
        sendResult("complete", code, downloadSpeed);
    }

    public void sendDownloadFailedNXLog(int code, double downloadSpeed) {
        sendResult("fail", code, downloadSpeed);
    }

    private void sendResult(String event, int code, double downloadSpeed) {
        JSONObject log = new JSONObject();
        try {
            log.put("event", event);
            log.put("code", code);
            log.put("download_speed", downloadSpeed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(log);
    }

    private void send(JSONObject log) {
        // When the class is absent readField gives null and invokeMethod then returns null, so the
        // event is dropped without an error.
        Object nxLog = NXReflection.readField(NXLOG_CLASS, "INSTANCE");
        NXReflection.invokeMethod(nxLog, "sendNXLog", new Class[]{String.class, String.class}, NXLOG_TYPE, log.toString());
    }
}
