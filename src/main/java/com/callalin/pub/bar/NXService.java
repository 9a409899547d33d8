package com.callalin.pub.bar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The servers the patcher talks to. Each base URL is a setting: the app's manifest meta-data
 * under the service's key.
 */
enum NXService {
    PATCH("com.callalin.pub.bar.PatchServerUrl");

    private final String metaDataKey;

    NXService(String metaDataKey) {
        this.metaDataKey = metaDataKey;
    }

    /**
     * The base URL, ending in "/"; empty when the manifest gives none.
     */
    String getBaseUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String url = metaData == null ? null : metaData.getString(metaDataKey);
            if (url == null) {
                return "";
            }
            return url.endsWith("/") ? url : url + "/";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
