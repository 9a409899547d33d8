package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;

/**
 * Facade of the account SDK. The host activity hands it its lifecycle: creation, new intents,
 * permission and activity results, and the billing teardown on destroy. It keeps the current
 * activity, on which the SDK's screens open.
 */
public class NPAccount {
    private static NPAccount instance;

    private Activity activity;
    private Intent lastIntent;

    private NPAccount(Activity activity) {
        this.activity = activity;
    }

    /** The one instance, bound to the given activity when there is one. */
    public static synchronized NPAccount getInstance(Activity activity) {
        if (instance == null)
            instance = new NPAccount(activity);
        else if (activity != null)
            instance.activity = activity;
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.lastIntent = activity.getIntent();
        NXToyCommonPreferenceController.getInstance().init(activity);
        NXPApplicationConfigManager.getInstance().init(activity);
    }

    public void onNewIntent(Intent intent) {
        this.lastIntent = intent;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        this.activity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        this.activity = activity;
        NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /** Ends the billing session; the SDK keeps no activity after the host is destroyed. */
    public void billingDispose() {
        activity = null;
    }
}
