package com.callalin.core.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The server base URLs, read from the manifest's meta-data "com.callalin.platform.server.Toy" and
 * "com.callalin.platform.server.Page" (a URL without trailing slash). NPAccount initializes it with
 * the host activity.
 */
public class NXPApplicationConfigManager implements NXPApplicationConfigInterface {

    private static final String META_DATA_PREFIX = "com.callalin.platform.server.";
    private static NXPApplicationConfigManager instance;

    private Context context;

    public static synchronized NXPApplicationConfigManager getInstance() {
        if (instance == null) {
            instance = new NXPApplicationConfigManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getServerURL(ServerType type) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString(META_DATA_PREFIX + type.name(), "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Meta-data DisplayLoginHistoryButtonOnRight: the login history button sits on the right. */
    public boolean getLoginHistoryButtonRightAlignEnabled() {
        return com.callalin.core.util.NXToyApplicationInfoUtil.getLoginHistoryButtonRightAlignEnabled(context);
    }
}
