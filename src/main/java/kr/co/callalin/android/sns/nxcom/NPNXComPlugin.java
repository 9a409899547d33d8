/*
 * Implements the NXCom membership behind the plugin interface. login runs signIn, which shows
 * NXPNXComSignInDialog and, on success, stores the returned id through getEditor before telling
 * the caller. Connection state is only whether that stored id exists, so isConnect and getUserInfo
 * answer from it with no request, and logout removes it. Access tokens and friend lists are
 * answered with CODE_NOT_SUPPORT.
 */
package kr.co.callalin.android.sns.nxcom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPAuthError;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.ArrayList;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.nxcom.ui.NXPNXComSignInDialog;

/**
 * The NXCom (id and password) membership: signs in on NXPNXComSignInDialog. When the activity's
 * intent carries "featureGetNexonSN" the dialog asks for the SN itself and offers no sign-up;
 * otherwise it validates the id and password. The signed-in id is kept in the plugin's encrypted
 * store until logout. NXCom has no friend list.
 */
public class NPNXComPlugin extends NPAuthPlugin implements NXPSignIn {

    /**
     * Preference key of the signed-in id; whether it is present is the whole connected state.
     */
    private static final String KEY_SIGNED_IN_ID = "nxcom_signed_in_id";

    public NPNXComPlugin(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    public void signIn(Activity activity, NXPProviderAuthenticationListener listener) {
        Intent intent = activity.getIntent();
        // Example: an intent with featureGetNexonSN=true gives the dialog false as its last
        // argument; a missing intent or missing extra gives true.
        boolean featureGetNexonSN = intent != null && intent.getBooleanExtra("featureGetNexonSN", false);
        // The dialog gets the last stored id, or "" before any sign-in.
        NXPNXComSignInDialog dialog = NXPNXComSignInDialog.newInstance(activity, getPref().getString(KEY_SIGNED_IN_ID, ""), !featureGetNexonSN);
        dialog.setResultListener(new NXPProviderAuthenticationListener() {
            @Override
            public void onSuccess(NXPProviderAuthenticationInfo info) {
                // The id is stored before the caller hears of success, so a caller that checks
                // isConnected or the user bundle inside onSuccess already sees it.
                getEditor().putString(KEY_SIGNED_IN_ID, info.getId()).apply();
                listener.onSuccess(info);
            }

            @Override
            public void onFailure(NXPAuthError error) {
                listener.onFailure(error);
            }
        });
        dialog.showDialog(activity, NXPNXComSignInDialog.TAG);
    }

    @Override
    public void isConnect(Context context, NPAuthListener eventListener) {
        // When connected, this reports success with the stored id. Otherwise it reports
        // CODE_UNKNOWN_ERROR with a bundle whose id is null; the bundle is built in both cases.
        eventListener.onResult(isConnected() ? NXToyErrorCode.SUCCESS.getCode() : CODE_UNKNOWN_ERROR, "", userBundle());
    }

    @Override
    public void login(Activity activity, NPAuthListener eventListener) {
        signIn(activity, new NXPProviderAuthenticationListener() {
            @Override
            public void onSuccess(NXPProviderAuthenticationInfo info) {
                // The success bundle is built from the id that signIn's wrapper listener has just
                // stored.
                eventListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", userBundle());
            }

            @Override
            public void onFailure(NXPAuthError error) {
                // A failure keeps the dialog's error code and detail but sends an empty bundle.
                eventListener.onResult(error.errorCode, error.errorDetail, new Bundle());
            }
        });
    }

    @Override
    public void logout(Context context, NPAuthListener eventListener) {
        // Only the locally stored id is removed; nothing is sent, and the result is success every
        // time.
        getEditor().remove(KEY_SIGNED_IN_ID).apply();
        eventListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", new Bundle());
    }

    @Override
    public void getUserInfo(Context context, NPAuthListener eventListener) {
        // User info is the same answer as isConnect: the stored id and the service name.
        isConnect(context, eventListener);
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener eventListener) {
        eventListener.onResult(CODE_NOT_SUPPORT, "NXCom gives no access token", new Bundle());
    }

    @Override
    public void getFriends(Context context, boolean isSameApiType, NPAuthFriendsListener eventListener) {
        eventListener.onResult(CODE_NOT_SUPPORT, "NXCom has no friends list", false, new ArrayList<>());
    }

    @Override
    public boolean isConnected() {
        // A stored id of "" still counts as connected; only a missing key means disconnected.
        return getPref().getString(KEY_SIGNED_IN_ID, null) != null;
    }

    @Override
    public int getProviderCode() {
        return NXToyLoginType.LoginTypeNXCom.getValue();
    }

    @Override
    public String getServiceName() {
        return "nxcom";
    }

    private Bundle userBundle() {
        Bundle bundle = new Bundle();
        // KEY_ID is null when no id is stored.
        bundle.putString(KEY_ID, getPref().getString(KEY_SIGNED_IN_ID, null));
        bundle.putString(KEY_SNS_NAME, getServiceName());
        return bundle;
    }
}
