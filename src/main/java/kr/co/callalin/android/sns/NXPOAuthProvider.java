/*
 * Runs an OpenID Connect authorization-code login with AppAuth for one provider.
 * performAuthorizationRequest stores the activity and listener and replaces the
 * AuthorizationService. The flow then checks the client id and redirect URL, fetches the issuer's
 * discovery document, builds a code request with scope "openid", registers a result callback and
 * launches the browser intent. When the result arrives, a cancel or error becomes a failure. A
 * code is exchanged for tokens using the client secret, and the token response goes to the
 * subclass's fetchUserInfo, which must report success through resultListener. Every failure goes
 * through onFailure, which runs on the UI thread and clears the listener after its first use.
 */
package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.ui.R;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.npaccount.NXToyLocaleManager;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

public abstract class NXPOAuthProvider {

    /**
     * Set by each performAuthorizationRequest; onFailure needs it to reach the UI thread, so that
     * method must run first.
     */
    protected Activity currentActivity;
    /**
     * Cleared by onFailure after it reports once; subclasses read it to report success.
     */
    protected OAuthResultListener resultListener;

    private final String SCOPE = "openid";
    /**
     * Used both to launch the authorization intent and to register its result callback; the
     * callback ignores any other request code, so the two must stay equal.
     */
    private final int RC_OAUTH = 6938;

    /**
     * Built inside the discovery callback just before the intent is launched.
     */
    protected AuthorizationRequest authorizationRequest;
    private AuthorizationService authService;
    /**
     * Sends the client secret using HTTP Basic authentication with the token request.
     */
    private ClientAuthentication clientAuth;

    protected final int providerType;
    /**
     * Base URI passed to AppAuth discovery.
     */
    private final String issuerEndpoint;

    public interface OAuthResultListener {

        void onSuccess(NXPProviderAuthenticationInfo response);

        void onFailure(String message);
    }

    protected abstract String getClientID();

    protected abstract String getSecretID();

    protected abstract String getRedirectUrl();

    /**
     * Used only when the discovery document gives no token endpoint.
     */
    protected abstract String getTokenEndpoint();


    protected NXPOAuthProvider(int providerType, String issuerEndpoint) {
        this.providerType = providerType;
        this.issuerEndpoint = issuerEndpoint;
    }

    public void performAuthorizationRequest(Activity activity, OAuthResultListener listener) {

        this.currentActivity = activity;
        this.resultListener = listener;

        // Disposes the service from the previous login before a new one replaces it, so each call
        // runs on a fresh service.
        if (this.authService != null) {
            this.authService.dispose();
        }
        this.authService = new AuthorizationService(activity);
        this.clientAuth = new ClientSecretBasic(getSecretID());
        this.fetchFromIssuer(activity);
    }

    /**
     * The callback is registered before the intent starts, so the result has a handler when it
     * comes back.
     */
    private void startActivityForResult(Activity activity) {
        registerActivityResult(activity);
        Intent authIntent = authService.getAuthorizationRequestIntent(authorizationRequest);
        activity.startActivityForResult(authIntent, RC_OAUTH);
    }

    private void fetchFromIssuer(Activity activity) {

        final String clientID = this.getClientID();
        // A blank client id or redirect URL fails at once, before any network request.
        if (NXStringUtil.isNullOrBlank(clientID)) {
            ToyLog.d("Failed to fetchFromIssuer request : clientID is Null");
            onFailure("internal parsing error occurred.");
            return;
        }

        final String redirectEndpoint = this.getRedirectUrl();
        if (NXStringUtil.isNullOrBlank(redirectEndpoint)) {
            ToyLog.d("Failed to fetchFromIssuer request : redirectEndpoint is Null");
            onFailure("internal parsing error occurred.");
            return;
        }

        Uri authEndpointUri = Uri.parse(issuerEndpoint);
        // AppAuth downloads the issuer's OpenID discovery document asynchronously and reports
        // either a configuration or an exception.
        AuthorizationServiceConfiguration.fetchFromIssuer(authEndpointUri, new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
            @Override
            public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {

                if (ex == null) {

                    // fall back to the provider's own token endpoint when discovery lacks one
                    if (serviceConfiguration.tokenEndpoint == null) {
                        // This two-argument configuration keeps only the discovered authorization
                        // endpoint and the provider's own token endpoint.
                        serviceConfiguration = new AuthorizationServiceConfiguration(serviceConfiguration.authorizationEndpoint, Uri.parse(getTokenEndpoint()));
                    }

                    AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                            serviceConfiguration,
                            clientID,
                            ResponseTypeValues.CODE,
                            Uri.parse(redirectEndpoint)
                    ).setScope(SCOPE);

                    authorizationRequest = builder.build();
                    startActivityForResult(activity);
                } else {
                    ToyLog.d("Failed to fetchFromIssuer request :" + ex);
                    onFailure("internal parsing error occurred.");
                }
            }
        });
    }

    /**
     * Errors returned by the token call and exceptions thrown while starting it both end in the
     * same generic failure.
     */
    private void exchangeAuthorizationCodeToAccessToken(TokenRequest tokenRequest) {
        try {

            authService.performTokenRequest(tokenRequest, clientAuth, new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException authorizationException) {
                    if (authorizationException == null) {
                        // The full token response goes to the subclass; nothing here reports
                        // success.
                        fetchUserInfo(tokenResponse);

                    } else {
                        ToyLog.e("Failed to token request :" + authorizationException.errorDescription);
                        onFailure("internal parsing error occurred.");
                    }
                }
            });

        } catch (Exception e) {
            ToyLog.e("Failed to exchange authorizationCode to accessToken request :" + e);
            onFailure("internal parsing error occurred.");
        }
    }

    /**
     * Implementations turn the token response into a NXPProviderAuthenticationInfo and pass it to
     * resultListener.onSuccess.
     */
    protected abstract void fetchUserInfo(TokenResponse tokenResponse);

    private void registerActivityResult(Activity activity) {

        final Context applicationContext = activity.getApplicationContext();
        NPActivityResultManager.getInstance().registerActivityResultCallback(RC_OAUTH, new NPActivityResultManager.ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

                if (RC_OAUTH != requestCode) {
                    return;
                }

                if (Activity.RESULT_CANCELED == resultCode) {
                    int errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
                    // Uses the application context to load the localized cancel text, then appends
                    // the LOGIN_USER_CANCELED code in parentheses.
                    String errorMessage = NXToyLocaleManager.getInstance(applicationContext).getString(R.string.npres_logincancel);
                    onFailure(errorMessage + "(" + errorCode + ")");
                    return;
                }


                try {

                    // An error in the result intent is checked first; AppAuth returns null here
                    // when the intent carries no error.
                    final AuthorizationException exception = AuthorizationException.fromIntent(data);
                    if (null != exception) {
                        ToyLog.d("Failed to authorization request :" + exception.errorDescription);
                        onFailure("internal parsing error occurred.");
                        return;
                    }

                    // If the intent holds no authorization response, the next call throws, and the
                    // catch below turns it into the generic failure.
                    final AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(data);
                    TokenRequest tokenRequest = authResponse.createTokenExchangeRequest();
                    exchangeAuthorizationCodeToAccessToken(tokenRequest);

                } catch (Exception e) {
                    ToyLog.d("Failed to authorization request :" + e);
                    onFailure("internal parsing error occurred.");
                }
            }
        });
    }

    /**
     * Posts to the UI thread and reports only while a listener is set. It then clears the
     * listener, so later failures are dropped until the next performAuthorizationRequest sets a
     * new one.
     */
    protected void onFailure(final String errorMessage) {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != resultListener) {
                    resultListener.onFailure(errorMessage);
                    resultListener = null;
                }
            }
        });
    }
}
