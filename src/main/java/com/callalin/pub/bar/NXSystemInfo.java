/*
 * Collects device, build, locale, battery, memory, carrier and network facts from Android
 * services, mostly as one-shot static reads that fall back to "", 0, -1 or null instead of
 * throwing. Optional pieces, the hidden SystemProperties class and the advertising ID client, are
 * reached through NXReflection, so an absent class yields null. The network checks share one
 * cached ConnectivityManager taken from the application context on first need. Patch versions are
 * read and written per group name through NXFileManager, and the cellular and market decisions
 * consult NXPatcher's config.
 */
package com.callalin.pub.bar;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.callalin.pub.bar.util.NXReflection;

import java.util.Locale;
import java.util.Set;

/**
 * Device, build, network and stored patch-version facts the patcher reads.
 */
class NXSystemInfo {
    private static final String SDK_VERSION = "1.0.0";
    private static final String GAID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Shared by the network checks; filled by setNetCapabilitiesEnabled or lazily by
     * getActiveNetwork, always from the application context, so no activity is held here.
     */
    private static ConnectivityManager _connectivityManager;

    interface IGAIDHandler {
        void onResult(String adid);
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }

    static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * Any failure, not only a missing package, gives null, which getBuildNumber and
     * getBuildVersion turn into 0 and "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    static int getBuildNumber(Context context) {
        PackageInfo info = context == null ? null : getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    static String getBuildVersion(Context context) {
        PackageInfo info = context == null ? null : getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * A null installer, as for an app installed outside a store, becomes an empty string.
     */
    static String getMarket(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    static String getLanguage() {
        // toLanguageTag gives the full tag such as "en-US", while getLanguageCode gives only the
        // language part such as "en".
        return Locale.getDefault().toLanguageTag();
    }

    static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    static String getSystemProp(String key) {
        // Null when the class or its get method can't be reached, since NXReflection swallows
        // every failure.
        return (String) NXReflection.invokeStaticMethod("android.os.SystemProperties", "get", new Class[]{String.class}, key);
    }

    /**
     * The advertising ID comes from Google Play services' client on a worker thread; without that
     * client the handler gets null.
     */
    static void getGAID(final Context context, final IGAIDHandler handler) {
        new Thread(() -> {
            // Without the client, info is null and invokeMethod returns null for it, so the
            // handler still runs exactly once, and always on this worker thread rather than the
            // main one.
            Object info = NXReflection.invokeStaticMethod(GAID_CLIENT, "getAdvertisingIdInfo", new Class[]{Context.class}, context);
            handler.onResult((String) NXReflection.invokeMethod(info, "getId", new Class[0]));
        }).start();
    }

    static Intent getBatteryStatus(Context context) {
        // A null receiver registers nothing; the call only returns the sticky battery intent, or
        // null when there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    static int getBatteryState(Intent batteryStatus) {
        // Gives a BatteryManager BATTERY_STATUS_* value, UNKNOWN when the intent or its extra is
        // missing.
        return batteryStatus == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
                : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    /**
     * The charge from 0 to 1, -1 when unknown.
     */
    static float getBatteryLevel(Intent batteryStatus) {
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 of scale 100 gives 0.45; a missing extra or a zero scale gives -1
        // instead of a division by zero.
        return level < 0 || scale <= 0 ? -1 : level / (float) scale;
    }

    static long getFreeMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is counted in bytes.
        return info.availMem;
    }

    static String getCarrierCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperator gives the operator's numeric MCC and MNC digits; a missing telephony
        // service gives "".
        return tm == null ? "" : tm.getNetworkOperator();
    }

    static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * Takes the connectivity service that the network checks below read.
     */
    static void setNetCapabilitiesEnabled(Context context) {
        _connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // Falls back to initialising the cache here; with no cache and a null context the result
        // is null, which callers treat as no network.
        if (_connectivityManager == null && context != null) {
            setNetCapabilitiesEnabled(context);
        }
        return _connectivityManager == null ? null : _connectivityManager.getActiveNetworkInfo();
    }

    /**
     * The ConnectivityManager type of the active network, -1 when there is none.
     */
    static int getConnectionType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but isn't connected also counts as none.
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    /**
     * A connected network, and a cellular one only when the config allows cellular downloads.
     */
    static boolean isAvailableNetworkStateWithConfig(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected non-mobile type, such as Wi-Fi, passes outright; TYPE_MOBILE passes only
        // when the config allows cellular.
        return info.getType() != ConnectivityManager.TYPE_MOBILE || NXPatcher.getConfig().getAllowCellular();
    }

    /**
     * Opens the config's market URL, or the store page of this app.
     */
    static boolean goToMarket(Context context) {
        if (context == null) {
            return false;
        }
        String url = NXPatcher.getConfig().getMarketUrl();
        if (TextUtils.isEmpty(url)) {
            url = "market://details?id=" + context.getPackageName();
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the store activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            NXLog.w("No market for " + url);
            return false;
        }
    }

    static int getPatchVersion(Context context, String groupName) {
        return NXFileManager.loadPatchVersion(context, groupName);
    }

    static int getPatchDownloadingVersion(Context context, String groupName) {
        // The version a group is being downloaded to, kept apart from the installed one
        // getPatchVersion reads.
        return NXFileManager.loadTempPatchVersion(context, groupName);
    }

    /**
     * Records the version each group is being brought to; false when one can't be saved.
     */
    static boolean setPatchDownloadingVersions(Context context, int patchVersion, Set<String> groups) {
        for (String groupName : groups) {
            // Stops at the first failed save; groups saved before it keep the new value, nothing
            // is undone.
            if (!NXFileManager.saveTempPatchVersion(context, patchVersion, groupName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The lowest stored patch version of the groups; 0 without groups or context.
     */
    static int getMinimumPatchVersion(Context context, String[] groups) {
        if (context == null || groups == null || groups.length == 0) {
            return 0;
        }
        // Example: groups stored at versions 3, 5 and 2 give 2.
        int min = Integer.MAX_VALUE;
        for (String groupName : groups) {
            min = Math.min(min, getPatchVersion(context, groupName));
        }
        return min;
    }
}
