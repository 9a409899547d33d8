package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A patch version and its files by group. The version check gives
 * {"version": N, "base_url": "CDN base", "data_url": "...", "eve_url": "..."}; data_url answers
 * {"groups": {"GROUP": {"PATH": {file}}}} and eve_url {"version": N, "files": {"PATH": {file}}},
 * the nxpatch_eve group (see NXPatcherFile). A file without "url" downloads from
 * base_url + GROUP/PATH. Saved by NXFileManager, so it holds no Context or JSON.
 */
class NXPatcherPatch implements Serializable {

    interface CompleteDownloadPatchDataHandler {
        void onComplete(NXPatcher.Error error);
    }

    interface IAnalyzeProgressHandler {
        void onProgress(int count, int totalCount);

        /**
         * @param result bytes of the target files that are already downloaded.
         */
        void onComplete(long result);
    }

    interface IValidateProgressHandler {
        void onProgress(int count, int totalCount);
    }

    private final int patchVersion;
    private int evePatchVersion;
    private final String patchFileBaseUrl;
    private final String dataUrl;
    private final String eveDataUrl;

    private final Map<String, Map<String, NXPatcher.File>> files = new LinkedHashMap<>();
    private final Map<String, NXPatcher.File> downloadTargetFiles = new LinkedHashMap<>();
    private final List<String> sortedDownloadFiles = new ArrayList<>();
    private long totalSize;
    private int totalCount;
    private long downloadedSize;
    private int downloadedFileCount;

    NXPatcherPatch(Context context, JSONObject data) {
        patchVersion = data.optInt("version", 0);
        patchFileBaseUrl = data.optString("base_url", "");
        dataUrl = data.optString("data_url", "");
        eveDataUrl = data.optString("eve_url", "");
        // The eve group always exists; its files come with the eve resource data.
        files.put(NXPatcher.EVE_RESOURCE_GROUP_NAME, new LinkedHashMap<>());
    }

    /**
     * Fetches the file lists of the groups. Errors come as the server's mapped error, or
     * createPatchDataFailed for an answer that can't be read.
     */
    void downloadPatchData(final Context context, final CompleteDownloadPatchDataHandler handler) {
        NXNetwork.sendRequest(context, NXNetwork.Methods.GET, dataUrl, null, response -> {
            if (response.getError() != null || response.getData() == null) {
                NXPatcher.Error error = NXPatcher.Error.build(context, response.getStatus(), response.getError());
                handler.onComplete(error != null ? error : NXPatcher.Error.createPatchDataFailed());
                return;
            }

            JSONObject groups = response.getData().optJSONObject("groups");
            if (groups == null) {
                handler.onComplete(NXPatcher.Error.createPatchDataFailed());
                return;
            }

            try {
                for (Iterator<String> names = groups.keys(); names.hasNext(); ) {
                    String groupName = names.next();
                    files.put(groupName, readFiles(groupName, groups.getJSONObject(groupName)));
                }
            } catch (JSONException e) {
                handler.onComplete(NXPatcher.Error.createPatchDataFailed());
                return;
            }
            handler.onComplete(null);
        });
    }

    /**
     * Fetches the files of the nxpatch_eve group.
     */
    void downloadEveResourceData(final Context context, final CompleteDownloadPatchDataHandler handler) {
        NXNetwork.sendRequest(context, NXNetwork.Methods.GET, eveDataUrl, null, response -> {
            JSONObject data = response.getData();
            if (response.getError() != null || data == null || data.optJSONObject("files") == null) {
                NXLog.w("nxpatch_eve resource data is not available.");
                handler.onComplete(NXPatcher.Error.createPatchDataFailed());
                return;
            }

            try {
                evePatchVersion = data.optInt("version", 0);
                files.put(NXPatcher.EVE_RESOURCE_GROUP_NAME, readFiles(NXPatcher.EVE_RESOURCE_GROUP_NAME, data.getJSONObject("files")));
            } catch (JSONException e) {
                handler.onComplete(NXPatcher.Error.createPatchDataFailed());
                return;
            }
            handler.onComplete(null);
        });
    }

    private Map<String, NXPatcher.File> readFiles(String groupName, JSONObject list) throws JSONException {
        Map<String, NXPatcher.File> groupFiles = new LinkedHashMap<>();
        for (Iterator<String> paths = list.keys(); paths.hasNext(); ) {
            String path = paths.next();
            JSONObject data = list.getJSONObject(path);
            data.put("group", groupName);
            if (!data.has("url")) {
                data.put("url", patchFileBaseUrl + NXFileManager.pathCombine(groupName, path));
            }
            groupFiles.put(path, new NXPatcher.File(path, data));
        }
        return groupFiles;
    }

    private List<NXPatcher.File> filesOf(Set<String> groups) {
        List<NXPatcher.File> result = new ArrayList<>();
        for (String groupName : groups) {
            Map<String, NXPatcher.File> groupFiles = files.get(groupName);
            if (groupFiles != null) {
                result.addAll(groupFiles.values());
            }
        }
        return result;
    }

    /**
     * In place: in the resource directory with the patch's hash (the hash saved at the last
     * download, or else the file's MD5; always the MD5 when verifying), or in the app's assets.
     */
    private static boolean isInPlace(Context context, NXPatcher.File file, boolean needVerify, Map<String, String> savedHashes) {
        if (!needVerify && file.getHash().equalsIgnoreCase(savedHashes.get(file.getPath()))
                && NXFileManager.fileExistsOnResourcePath(context, file, false)) {
            return true;
        }
        return NXFileManager.fileExistsOnResourcePath(context, file, true)
                || NXFileManager.fileExistsOnStreamingAssetsPath(context, file, true);
    }

    /**
     * Finds the files of the groups that must be downloaded. Files already complete in the temp
     * directory count as downloaded; the totals cover both.
     */
    void analyze(Context context, Set<String> groups, boolean needVerify, IAnalyzeProgressHandler handler) {
        downloadTargetFiles.clear();
        sortedDownloadFiles.clear();
        totalSize = 0;
        totalCount = 0;
        downloadedSize = 0;
        downloadedFileCount = 0;

        Map<String, String> savedHashes = NXFileManager.loadPatchFilesHash(context);
        List<NXPatcher.File> all = filesOf(groups);
        int count = 0;
        for (NXPatcher.File file : all) {
            handler.onProgress(++count, all.size());
            if (isInPlace(context, file, needVerify, savedHashes)) {
                file.setFileState(NXPatcherFile.FileState.Completed);
                continue;
            }

            totalSize += file.getSize();
            totalCount++;
            if (NXFileManager.fileExistsOnTempPath(context, file, true)) {
                file.setFileState(NXPatcherFile.FileState.Completed);
                downloadedSize += file.getSize();
                downloadedFileCount++;
                continue;
            }

            file.setFileState(NXPatcherFile.FileState.NeedDownload);
            downloadTargetFiles.put(file.getPath(), file);
            sortedDownloadFiles.add(file.getPath());
        }

        handler.onComplete(downloadedSize);
    }

    /**
     * True when every file of the groups is in place. Verifying takes the MD5 of every file and
     * reports each one; a quick check stops at the first file out of place.
     */
    boolean validate(Context context, Set<String> groups, boolean needVerify, IValidateProgressHandler handler) {
        Map<String, String> savedHashes = NXFileManager.loadPatchFilesHash(context);
        List<NXPatcher.File> all = filesOf(groups);
        boolean valid = true;
        int count = 0;
        for (NXPatcher.File file : all) {
            if (!isInPlace(context, file, needVerify, savedHashes)) {
                NXLog.w(file.getPath() + " is not valid.");
                valid = false;
                if (!needVerify) {
                    break;
                }
            }
            if (handler != null) {
                handler.onProgress(++count, all.size());
            }
        }
        return valid;
    }

    boolean hasGroup(String groupName) {
        return files.containsKey(groupName);
    }

    int getPatchVersion() {
        return patchVersion;
    }

    int getEvePatchVersion() {
        return evePatchVersion;
    }

    String getPatchFileBaseUrl() {
        return patchFileBaseUrl;
    }

    Map<String, Map<String, NXPatcher.File>> getFiles() {
        return files;
    }

    Map<String, NXPatcher.File> getDownloadTargetFiles() {
        return downloadTargetFiles;
    }

    /**
     * The download order of the target files; callers change it in place.
     */
    List<String> getSortedDownloadFiles() {
        return sortedDownloadFiles;
    }

    long getTotalSize() {
        return totalSize;
    }

    int getTotalCount() {
        return totalCount;
    }

    long getDownloadedSize() {
        return downloadedSize;
    }

    int getDownloadedFileCount() {
        return downloadedFileCount;
    }
}
