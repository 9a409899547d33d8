/*
 * Gathers the app id, package name, build number and build version once at construction, then
 * serialises them for reports.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's identity and build, as reports carry it.
 */
class NXBuildInfo {
    private final String appId;
    private final String packageName;
    private final int buildNumber;
    private final String buildVersion;

    NXBuildInfo(Context context) {
        String configAppId = NXPatcher.getConfig().getAppId();
        // A configured app id wins; only a null one falls back to the system lookup.
        appId = configAppId == null ? NXSystemInfo.getAppId(context) : configAppId;
        packageName = context.getPackageName();
        buildNumber = NXSystemInfo.getBuildNumber(context);
        buildVersion = NXSystemInfo.getBuildVersion(context);
    }

    JSONObject toJsonObject() {
        JSONObject data = new JSONObject();
        try {
            data.put("app_id", appId);
            data.put("package_name", packageName);
            data.put("build_number", buildNumber);
            data.put("build_version", buildVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
