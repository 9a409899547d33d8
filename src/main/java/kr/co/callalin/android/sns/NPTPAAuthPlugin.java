package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;

import java.util.ArrayList;

/**
 * A third-party membership (Facebook, Google, Naver, Apple) whose own SDK the app does not bundle:
 * no native sign-in (the get-SN screen signs in on the web, NXPOAuthManager), and the friend list
 * comes page by page from the provider's web API with the token of the last web sign-in.
 */
public class NPTPAAuthPlugin extends NPAuthPlugin {

    private final int loginType;
    private final String serviceName;
    private String nextFriendsPage;

    public NPTPAAuthPlugin(Context applicationContext, int loginType, String serviceName) {
        super(applicationContext);
        this.loginType = loginType;
        this.serviceName = serviceName;
    }

    private void notSupported(NPAuthListener eventListener) {
        eventListener.onResult(CODE_NOT_SUPPORT, serviceName + " SDK is not in the app", new Bundle());
    }

    @Override
    public void isConnect(Context context, NPAuthListener eventListener) {
        notSupported(eventListener);
    }

    @Override
    public void login(Activity activity, NPAuthListener eventListener) {
        notSupported(eventListener);
    }

    /** Nothing is kept on the device by a web sign-in, so there is nothing to sign out of. */
    @Override
    public void logout(Context context, NPAuthListener eventListener) {
        eventListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", new Bundle());
    }

    @Override
    public void getUserInfo(Context context, NPAuthListener eventListener) {
        notSupported(eventListener);
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener eventListener) {
        NXPOAuthProvider provider = NXPOAuthManager.getInstance().getProvider(loginType);
        String token = provider instanceof NXPOAuthWebProvider ? ((NXPOAuthWebProvider) provider).getAccessToken() : null;
        if (token == null) {
            notSupported(eventListener);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACCESSTOKEN, token);
        eventListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
    }

    /** The first page (isSameApiType false), or the page after the last one given (true). */
    @Override
    public void getFriends(Context context, boolean isSameApiType, NPAuthFriendsListener eventListener) {
        NXPOAuthProvider provider = NXPOAuthManager.getInstance().getProvider(loginType);
        if (!(provider instanceof NXPOAuthWebProvider)) {
            eventListener.onResult(CODE_NOT_SUPPORT, serviceName + " has no friends API", false, new ArrayList<>());
            return;
        }
        ((NXPOAuthWebProvider) provider).fetchFriendsPage(isSameApiType ? nextFriendsPage : null, (friends, nextUrl, error) -> {
            if (friends == null) {
                eventListener.onResult(CODE_UNKNOWN_ERROR, error, false, null);
                return;
            }
            nextFriendsPage = nextUrl;
            eventListener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", nextUrl != null, friends);
        });
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public int getProviderCode() {
        return loginType;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }
}
