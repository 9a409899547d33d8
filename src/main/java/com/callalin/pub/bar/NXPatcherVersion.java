package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

/**
 * What the version check answers: the latest and minimum build numbers and the current patch.
 * JSON: {"build": {"latest": N, "minimum": N}, "patch": {patch, see NXPatcherPatch}}. The static
 * fallback gives the "build" part in its static answer and the "patch" part in the group answer.
 */
class NXPatcherVersion {
    private int latestBuildNumber;
    private int minBuildNumber;
    private NXPatcherPatch patch;
    private final String versionApiInfo;

    NXPatcherVersion(Context context, NXResponse response) {
        read(context, response.getData(), response.getData());
        versionApiInfo = "";
    }

    NXPatcherVersion(Context context, JSONObject staticResponse, JSONObject groupResponse) {
        read(context, staticResponse, groupResponse);
        versionApiInfo = "static";
    }

    private void read(Context context, JSONObject buildSource, JSONObject patchSource) {
        JSONObject build = buildSource == null ? null : buildSource.optJSONObject("build");
        if (build != null) {
            latestBuildNumber = build.optInt("latest", 0);
            minBuildNumber = build.optInt("minimum", 0);
        }

        JSONObject patchJson = patchSource == null ? null : patchSource.optJSONObject("patch");
        if (patchJson != null) {
            patch = new NXPatcher.Patch(context, patchJson);
        }
    }

    int getLatestBuildNumber() {
        return latestBuildNumber;
    }

    int getMinBuildNumber() {
        return minBuildNumber;
    }

    /**
     * The patch, or null when the answer had none.
     */
    NXPatcherPatch getPatch() {
        return patch;
    }

    /**
     * Which API answered: empty for the version check, "static" for the fallback.
     */
    String getVersionApiInfo() {
        return versionApiInfo;
    }
}
