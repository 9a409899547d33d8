package kr.co.callalin.npaccount.services;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kr.co.callalin.npaccount.NPAccount;

/**
 * The service's sign-in options, from the manifest meta-data of the app NPAccount runs in.
 * "com.callalin.platform.KrpcSimpleSignUp" (boolean): NXCom sign-up is the simple one, which signs
 * in straight away.
 */
public class NXPService {

    private static NXPService instance;

    public static synchronized NXPService getInstance() {
        if (instance == null) {
            instance = new NXPService();
        }
        return instance;
    }

    public boolean useKrpcSimpleSignUp() {
        Activity activity = NPAccount.getInstance(null).getActivity();
        if (activity == null) {
            return false;
        }
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("com.callalin.platform.KrpcSimpleSignUp", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
