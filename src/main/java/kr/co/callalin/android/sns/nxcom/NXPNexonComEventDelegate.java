package kr.co.callalin.android.sns.nxcom;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's handling of the NXCom sign-in screen's side buttons: sign-up (full or simple) and the
 * id / password search pages.
 */
public interface NXPNexonComEventDelegate {

    /** How a sign-up ended: the error code (0 is success), its text and the new account's data. */
    interface ResultCallback {
        void onResult(int errorCode, String errorText, Bundle data);
    }

    void onSignUpNXCom(Activity activity, ResultCallback callback);

    void onSimpleSignUp(Activity activity, ResultCallback callback);

    void onSearchID(Activity activity);

    void onSearchPassword(Activity activity);
}
