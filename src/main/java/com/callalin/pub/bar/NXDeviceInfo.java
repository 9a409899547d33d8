/*
 * Collects a snapshot of device properties for reporting. Model, OS version, market, country and
 * language are read once at construction, while battery, free storage and free memory are read
 * again by setCurrentDeviceStatus. toJsonObject flattens the current values under short keys.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

class NXDeviceInfo {

    String getCountry() {
        return country;
    }

    String getMarket() {
        return market;
    }

    private String adid;
    private String deviceModel;
    private String osVersion;
    private String market;
    private String country;
    private String language;
    private int batteryState;
    private float batteryLevel;
    private long freeSpace;
    private long freeMem;

    NXDeviceInfo(Context context) {
        // The advertising id arrives through a callback instead of a return value, so adid stays
        // null until that callback has run.
        NXSystemInfo.getGAID(context, adid -> this.adid = adid);

        deviceModel = NXSystemInfo.getModel();
        osVersion = NXSystemInfo.getOsVersion();
        market = NXSystemInfo.getMarket(context);
        country = NXSystemInfo.getCountry();
        language = NXSystemInfo.getLanguage();

        Intent batteryStatus = NXSystemInfo.getBatteryStatus(context);
        this.batteryState = NXSystemInfo.getBatteryState(batteryStatus);
        this.batteryLevel = NXSystemInfo.getBatteryLevel(batteryStatus);

        this.freeSpace = NXFileManager.getFreeSpace(context);
        this.freeMem = NXSystemInfo.getFreeMemory(context);
    }

    /**
     * Refreshes only the values that change while the app runs. Battery state and level come from
     * one battery status intent, so the two agree.
     */
    void setCurrentDeviceStatus(Context context) {
        Intent batteryStatus = NXSystemInfo.getBatteryStatus(context);
        this.batteryState = NXSystemInfo.getBatteryState(batteryStatus);
        this.batteryLevel = NXSystemInfo.getBatteryLevel(batteryStatus);

        this.freeSpace = NXFileManager.getFreeSpace(context);
        this.freeMem = NXSystemInfo.getFreeMemory(context);
    }

    JSONObject toJsonObject() {
        JSONObject data = new JSONObject();
        // org.json drops a key whose value is null, so a missing adid or country leaves no key. If
        // a put throws, the keys added before it are still returned.
        try {
            data.put("model", deviceModel);
            data.put("bt_state", batteryState);
            data.put("bt_level", batteryLevel);
            data.put("free_space", freeSpace);
            data.put("free_mem", freeMem);
            data.put("country", country);
            data.put("language", language);
            data.put("market", market);
            data.put("adid", adid);
            data.put("os_ver", osVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
