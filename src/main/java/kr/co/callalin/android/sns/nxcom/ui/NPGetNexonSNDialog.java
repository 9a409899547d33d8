/*
 * Shows a membership picker (Nexon account, Facebook, Google, Naver, Apple) and obtains a Nexon SN
 * result for the account the user signs in with, reporting it to an NXPGetNexonSNListener. A tap
 * goes through onClick, which takes either the native route (an NXPSignIn plugin yields provider
 * auth info) or the web route (an OAuth provider yields auth info, or a web TPA dialog yields a
 * token and state). Both routes end in a server request posted through NXToyRequestPostman; on
 * success the listener's onSuccess is called and the dialog is dismissed. Inactive-account and
 * Turnstile responses detour through a reactivation prompt or a Turnstile challenge and then retry
 * with the same auth info. Other errors are shown as alerts and leave the dialog open, while a
 * progress dialog covers each asynchronous step and blocks back presses until it is dismissed.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.auth.AuthErrorCode;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPAuthError;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.auth.model.NXPTurnstileProviderAuthenticationInfo;
import com.callalin.platform.auth.model.NXPTurnstileVerificationInfo;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.auth.loginselector.view.NUILoginSelectView;
import com.callalin.platform.ui.auth.turnstile.NUITurnstile;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.common.NUIAlertDialog;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.NXPOAuthManager;
import kr.co.callalin.android.sns.NXPOAuthProvider;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.auth.request.NXPReactivateAccountRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByMembershipIdRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByNXKLoginRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByTPARequest;
import kr.co.callalin.npaccount.auth.result.NXToyGetNexonSNByMembershipIdResult;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryAlertType;
import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryDialog;

/**
 * onClick from NUILoginButtonClickListener receives the tag of the tapped membership button, which
 * must be the login type number written as a string.
 */
public class NPGetNexonSNDialog extends NPDialogBase implements NUILoginSelectView.NUILoginButtonClickListener {
    public static final String TAG = "NPGetNexonSNDialog";
    /**
     * Read by useNative, which falls back to true when the key is absent. It decides the route for
     * non-Nexon memberships and whether provider auth info is handed to onSuccess.
     */
    public static final String KEY_USE_NATIVE_TPA = "use_native_tpa";
    /**
     * Compared in getNexonSNFromNative with the tapped type to decide whether the provider must be
     * logged out before signing in again.
     */
    public static final String KEY_CURRENT_LOGIN_TYPE = "current_login_type";

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_SESSION = "session";
    public static final String KEY_TPATOKEN = "token";
    public static final String KEY_TPASTATE = "state";
    public static final String KEY_TOY_RESULT = "toyresult";

    /**
     * Interface implemented by the caller to receive Nexon SN/GUID results.
     * When the user selects a membership and successfully authenticates,
     * the result is delivered through the onSuccess callback.
     * If the user cancels, information is delivered through the onFailure callback.
     */
    public interface NXPGetNexonSNListener {
        /**
         * Called when Nexon SN/GUID could not be obtained.
         * @param errorCode error code of the failed result
         * @param errorDescription the description of the failure result.
         */
        void onFailure(int errorCode, String errorDescription);
        /**
         * Called when Nexon SN/GUID is successfully obtained.
         * @param nxtoyNexonSnResult result object
         * @param nxpProviderAuthenticationInfo the member information used for sign-in, or null when native sign-in is not used.
         */
        void onSuccess(NXToyNexonSNResult nxtoyNexonSnResult, NXPProviderAuthenticationInfo nxpProviderAuthenticationInfo);
    }

    /**
     * May be null. Every call site checks it, so results are dropped silently when it is unset.
     * Only back presses reach onFailure; all other errors are shown as alerts instead.
     */
    private NXPGetNexonSNListener resultListener;

    /**
     * Everything the dialog needs is put into the arguments Bundle, so the getters below read it
     * back from there rather than from fields. The theme comes from getToyDefaultTheme for the
     * given activity.
     */
    public static NPGetNexonSNDialog newInstance(Activity activity,
                                                 String title, String description,
                                                 boolean bUseTPA, int loginType) {
        NPGetNexonSNDialog dialog = new NPGetNexonSNDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
        arguments.putBoolean(KEY_USE_NATIVE_TPA, bUseTPA);
        arguments.putInt(KEY_CURRENT_LOGIN_TYPE, loginType);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_DESCRIPTION, description);

        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        NUILoginSelectView loginSelectView = (NUILoginSelectView) inflater.inflate(R.layout.nui_login_select_view_light, container, false);
        ToyLog.it(NXToyIntegrationTestCode.UseTPA, "CreateView with TPA.");
        getLocaleManager();
        Bundle arguments = getArguments();
        String title = arguments.getString(KEY_TITLE, null);
        // A null or empty title falls back to the localized login string; the description below
        // follows the same rule.
        loginSelectView.setTitleText(NXStringUtil.isNullOrEmpty(title) ? NUILocaleManager.Companion.getString(applicationContext, R.string.nplogin_login) : title);
        String description = arguments.getString(KEY_DESCRIPTION, null);
        loginSelectView.setDescriptionText(NXStringUtil.isNullOrEmpty(description) ? NUILocaleManager.Companion.getString(applicationContext, R.string.np_login_guide_msg) : description);
        loginSelectView.setMembershipList(getMembershipList());
        loginSelectView.updateMembershipUI(getActivity());
        loginSelectView.setOnLoginButtonClickListener(this);
        // The close button goes through onBackPressed, so closing reports the same user-cancel
        // failure as the back key.
        loginSelectView.setOnCloseButtonClickListener(view -> onBackPressed());
        // The application config flag moves the login-history button to the right side; otherwise
        // the layout default is kept.
        if(NXPApplicationConfigManager.getInstance().getLoginHistoryButtonRightAlignEnabled()) {
            loginSelectView.setLoginHistoryButtonToRight();
        }
        loginSelectView.setOnHistoryRequestClickListener(view -> {
            onClickLoginHistoryButton(view);
        });


        return loginSelectView;
    }

    private boolean useNative() {
        // Missing key means true, so a dialog built without newInstance uses the native route.
        Bundle arguments = getArguments();
        return arguments.getBoolean(KEY_USE_NATIVE_TPA, true);
    }

    private int getCurrentLoginType() {
        Bundle arguments = getArguments();
        // When no current type was stored, the value is LoginTypeNotLogined, which differs from
        // every selectable type, so getNexonSNFromNative always logs out first in that case.
        int defaultValue = NXToyLoginType.LoginTypeNotLogined.getValue();
        return arguments.getInt(KEY_CURRENT_LOGIN_TYPE, defaultValue);
    }

    /**
     * The fixed order of this list sets the order of the membership buttons. Arrays.asList returns
     * a fixed-size list.
     */
    private List<Integer> getMembershipList() {
        return Arrays.asList(
            NXToyLoginType.LoginTypeNXCom.getValue(),
            NXToyLoginType.LoginTypeFaceBook.getValue(),
            NXToyLoginType.LoginTypeGoogle.getValue(),
            NXToyLoginType.LoginTypeNaver.getValue(),
            NXToyLoginType.LoginTypeApple.getValue()
        );
    }

    @Override
    public void onBackPressed() {
        // While a progress dialog is up, a request or sign-in is still in flight, so back is
        // ignored rather than reporting a cancel that its callback would then contradict.
        if (isShowingProgressDialog()) {
            return;
        }

        if (resultListener != null) {
            // Cancellation is reported before super.onBackPressed, so the listener hears about it
            // even though the dialog then closes.
            resultListener.onFailure(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), "user canceled");
        }

        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        Window window = activity.getWindow();
        // Tells the activity window that it holds focus in touch mode once the dialog resumes.
        window.setLocalFocus(true, true);
    }

    public void setResultListener(NXPGetNexonSNListener listener) {
        this.resultListener = listener;
    }

    /**
     * Without a plugin registered for the login type, this only logs and returns, and the user
     * gets no alert. The plugin is used here only for its service name.
     */
    private void getNexonSNFromWeb(int loginType) {
        NXPProviderManager providerManager = NXPProviderManager.getInstance();
        NPAuthPlugin authPlugin = providerManager.getProvider(loginType);

        if (authPlugin == null) {
            ToyLog.e("authPlugin is null. loginType:" + loginType);
            return;
        }

        String tpaName = authPlugin.getServiceName();
        ToyLog.dd("Login TPA : " + tpaName);

        // An OAuth provider registered for the type takes precedence. Its auth info then goes
        // through the same requestNexonSNWithAuthInfo path as native sign-in.
        NXPOAuthProvider oauthProvider = NXPOAuthManager.getInstance().getProvider(loginType);
        if (oauthProvider != null) {
            showProgressDialog();

            oauthProvider.performAuthorizationRequest(getActivity(), new NXPOAuthProvider.OAuthResultListener() {
                @Override
                public void onSuccess(NXPProviderAuthenticationInfo info) {
                    dismissProgressDialog();
                    requestNexonSNWithAuthInfo(info);
                }

                @Override
                public void onFailure(String errorMessage) {
                    dismissProgressDialog();
                    showAlertMessage(errorMessage);
                }
            });
            // Returning here keeps the web TPA dialog from also opening after the OAuth flow has
            // started.
            return;
        }

        // Fallback web login. It delivers a token and state, which go to requestNexonSNWithToken
        // instead of the auth-info path.
        NXPNXComLoginByTPADialog dialog = NXPNXComLoginByTPADialog.newInstance(getActivity(), tpaName);
        dialog.setResultListener(new NXPNXComLoginByTPADialog.WebTPACallback() {
                         @Override
                         public void onSuccess(String token, String state) {
                             requestNexonSNWithToken(token, state);
                         }

                         @Override
                         public void onFailure(String errorMessage) {
                             showAlertMessage(errorMessage);
                         }
                     }
        );

        dialog.setCloseListener(() -> {
            int errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
            // The alert text is the localized cancel string with the code appended, for example
            // "<cancel text>(<LOGIN_USER_CANCELED code>)".
            String message = getLocaleManager().getString(R.string.npres_logincancel) + "(" + errorCode + ")";
            showAlertMessage(message);
        });
        dialog.showDialog(getActivity(), "NPDialogBase");
    }

    private void getNexonSNFromNative(int loginType) {
        NXPProviderManager providerManager = NXPProviderManager.getInstance();
        NPAuthPlugin authPlugin = providerManager.getProvider(loginType);

        if (authPlugin == null) {
            ToyLog.d("authPlugin is null!! loginType:" + loginType);
            return;
        }

        // When the user picks a membership other than the one currently signed in, the plugin logs
        // out first. Sign-in starts from the logout callback whatever error code logout reports;
        // otherwise it starts at once.
        int currentLoginType = getCurrentLoginType();
        if (currentLoginType != loginType) {
            authPlugin.logout(getActivity(), ((errorCode, errorMessage, authResultInfo) -> getNexonSNWithProvider(authPlugin)));
        } else {
            getNexonSNWithProvider(authPlugin);
        }
    }

    private void getNexonSNWithProvider(NPAuthPlugin authPlugin) {
        // Only plugins that implement NXPSignIn can run this flow; others are logged and ignored
        // without any UI.
        if (!(authPlugin instanceof NXPSignIn)) {
            ToyLog.e("Can not support type. serviceName:" + authPlugin.getServiceName());
            return;
        }

        // Shown before signIn and dismissed in both listener callbacks, so onBackPressed stays
        // blocked for the whole sign-in.
        showProgressDialog();

        NXPProviderAuthenticationListener authenticationListener = new NXPProviderAuthenticationListener() {
            @Override
            public void onSuccess(NXPProviderAuthenticationInfo nxpProviderAuthenticationInfo) {
                dismissProgressDialog();

                requestNexonSNWithAuthInfo(nxpProviderAuthenticationInfo);
            }

            @Override
            public void onFailure(NXPAuthError nxpAuthError) {
                dismissProgressDialog();
                // Inactive-account and Turnstile errors are recoverable and retry after user
                // action. Every other error is shown through
                // showSignInErrorMessageUsingAlertDialog.
                if (nxpAuthError.errorCode == NXToyErrorCode.INACTIVE_ACCOUNT.getCode()) {
                    handleInactiveAccountError(nxpAuthError);
                    return;
                } else if (nxpAuthError.errorCode == AuthErrorCode.NeedTurnstileVerification.value) {
                    handleTurnstileVerification(nxpAuthError);
                    return;
                }
                showSignInErrorMessageUsingAlertDialog(nxpAuthError.errorCode, nxpAuthError.errorDetail);

            }
        };

        Activity activity = getActivity();
        // For Nexon account sign-in, the activity intent is marked with featureGetNexonSN=true
        // before signIn, and an empty intent is created if the activity has none. The extra is set
        // on the activity's intent, not on a copy, so it remains there after this call.
        if (authPlugin.getProviderCode() == NXToyLoginType.LoginTypeNXCom.getValue()) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("featureGetNexonSN", true);
            activity.setIntent(intent);
        }

        ((NXPSignIn) authPlugin).signIn(activity, authenticationListener);
    }

    private NXToyLocaleManager getLocaleManager() {
        return NXToyLocaleManager.getInstance(applicationContext);
    }

    /**
     * Handles an inactive account error by asking the user to reactivate the account.
     * On successful reactivation, the {@link ReactivateAccountCallback#onComplete()} method is called.
     * In case of a cancellation or failure, the {@link ReactivateAccountCallback#onFailure()} method is called.
     */
    private void handleInactiveAccountError(NXPAuthError error) {
        // Reads memberId, userID, memberType and the pending auth info from the error's dataSet. A
        // missing key or wrong type throws (for example, unboxing a null memberType) and lands in
        // the catch, which reports an internal logic error. After reactivation succeeds, the
        // pending auth info is retried. onFailure is empty because reactivateAccount already shows
        // its own alert on cancel or failure.
        try {
            String memberId = (String) error.dataSet.get("memberId");
            String userId = (String) error.dataSet.get("userID");
            int memberType = (Integer) error.dataSet.get("memberType");
            NXPProviderAuthenticationInfo pendingAuthenticationInfo = (NXPProviderAuthenticationInfo) error.dataSet.get("NXPProviderAuthenticationInfo");
            reactivateAccount(memberId, userId, memberType, new ReactivateAccountCallback() {
                @Override
                public void onComplete() {
                    requestNexonSNWithAuthInfo(pendingAuthenticationInfo);
                }

                @Override
                public void onFailure() {
                }
            });

        } catch (Exception e) {
            // The text is combined with the exception message and shown with
            // TOY_SDK_INTERNAL_LOGIC_ERROR as the code.
            String errorByServer = "Exception occurred while creating NXPPendingAuthenticationInfo instance(errorCode: 1205)";
            showSignInErrorMessageUsingAlertDialog(
                    NXToyErrorCode.TOY_SDK_INTERNAL_LOGIC_ERROR.getCode(),
                    errorByServer + ", message is: " + e.getMessage()
            );
        }
    }

    /**
     * Handles an error requiring Turnstile verification by showing the Turnstile dialog
     * and retrying the request with the obtained token.
     */
    private void handleTurnstileVerification(NXPAuthError error) {
        try {
            // The pending auth info comes from the error's dataSet. The Turnstile token is wrapped
            // around it as an NXPTurnstileProviderAuthenticationInfo, and the wrapped info is
            // resent through requestNexonSNWithAuthInfo. If the server asks for Turnstile again,
            // this method runs again on the wrapped info.
            NXPProviderAuthenticationInfo pendingAuthenticationInfo = (NXPProviderAuthenticationInfo) error.dataSet.get("NXPProviderAuthenticationInfo");
            NUITurnstile.SuccessCallback successCallback = cfToken -> {
                NXPTurnstileProviderAuthenticationInfo newPendingAuthenticationInfo = new NXPTurnstileProviderAuthenticationInfo(pendingAuthenticationInfo, cfToken, null);
                requestNexonSNWithAuthInfo(newPendingAuthenticationInfo);
            };
            // A failed challenge is reported with the error code and detail supplied by
            // NUITurnstile, through the same alert formatting as sign-in errors.
            NUITurnstile.FailureCallback failureCallback = this::showSignInErrorMessageUsingAlertDialog;

            NUITurnstile turnstile = new NUITurnstile();
            turnstile.showTurnstileDialog(getActivity(), successCallback, failureCallback);
        } catch (Exception e) {
            String errorByServer = "Exception occurred while creating NXPPendingAuthenticationInfo instance(errorCode: 2701)";
            showSignInErrorMessageUsingAlertDialog(
                    NXToyErrorCode.TOY_SDK_INTERNAL_LOGIC_ERROR.getCode(),
                    errorByServer + ", message is: " + e.getMessage()
            );
        }
    }

    private void showSignInErrorMessageUsingAlertDialog(int errorCode, String errorDetail) {
        String message = errorDetail;
        ToyLog.d("original errorCode:" + errorCode + " , message:" + message);

        // The four provider-specific cancel codes collapse into LOGIN_USER_CANCELED with the
        // localized cancel text. Any other code keeps its own detail text. Either way "(code)" is
        // appended, so a Google cancel shows "<cancel text>(<LOGIN_USER_CANCELED code>)".
        if (errorCode == NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode() ||
                errorCode == NXToyErrorCode.FACEBOOK_USER_CANCEL.getCode() ||
                errorCode == NXToyErrorCode.NAVERCHN_LOGIN_USER_CANCELED.getCode() ||
                errorCode == NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode()
        ) {
            errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
            message = getLocaleManager().getString(R.string.npres_logincancel);
        }
        message += "(" + errorCode + ")";

        showAlertMessage(message);
    }

    /**
     * Web-TPA route. On any non-success code the server's errorText is shown and the dialog stays
     * open for another attempt.
     */
    private void requestNexonSNWithToken(String token, String state) {
        showProgressDialog();

        NXToyGetNexonSNByTPARequest request = new NXToyGetNexonSNByTPARequest(token, state);
        NXToyRequestPostman postman =  NXToyRequestPostman.getInstance();
        postman.postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult nxToyResult) {
                ToyLog.dd("nxtoyNexonsnResult:" + nxToyResult);
                dismissProgressDialog();

                if (nxToyResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    showAlertMessage(nxToyResult.errorText);
                    return;
                }

                if (resultListener != null) {
                    NXToyNexonSNResult nxtoyNexonsnResult = (NXToyNexonSNResult)nxToyResult;
                    // The string form of the SN is filled in from the numeric nexonSN before
                    // delivery. The auth info is null because the web TPA route has none.
                    nxtoyNexonsnResult.result.nexonSNString = Long.toString(nxtoyNexonsnResult.result.nexonSN);
                    resultListener.onSuccess(nxtoyNexonsnResult, null);
                }

                dismiss();
            }
        });
    }

    /**
     * Central step for all auth-info routes. The Nexon account type goes to the ID/password
     * request and every other type to the membership-ID request. Both deliver an
     * NXToyNexonSNResult to the callback below, which decides between retry, success and alert.
     */
    private void requestNexonSNWithAuthInfo(NXPProviderAuthenticationInfo nxpProviderAuthenticationInfo) {
        showProgressDialog();

        GetNexonSNCallback getNexonSNCallback = nxtoyNexonsnResult -> {
            dismissProgressDialog();

            // For an inactive account, the member ID, GUID and member type come from the response.
            // After reactivation the same auth info is requested again.
            if (nxtoyNexonsnResult.errorCode == NXToyErrorCode.INACTIVE_ACCOUNT.getCode()) {
                NXToyNexonSNResult.ResultSet resultSet = nxtoyNexonsnResult.result;
                reactivateAccount(
                        resultSet.memberId,
                        resultSet.guid,
                        resultSet.memberType,
                        new ReactivateAccountCallback() {
                            @Override
                            public void onComplete() {
                                requestNexonSNWithAuthInfo(nxpProviderAuthenticationInfo);
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                return;
            } else if (nxtoyNexonsnResult.errorCode == AuthErrorCode.NeedTurnstileVerification.value) {
                // The server's Turnstile demand is repackaged as an NXPAuthError that carries the
                // current auth info, so handleTurnstileVerification can retry with it after the
                // challenge.
                handleTurnstileVerification(new NXPAuthError(nxtoyNexonsnResult.errorCode, nxtoyNexonsnResult.errorText, nxtoyNexonsnResult.errorDetail, nxpProviderAuthenticationInfo));
                return;
            }

            if (nxtoyNexonsnResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                if (resultListener != null) {
                    NXPProviderAuthenticationInfo callbackAuthenticationInfo;
                    // Provider auth info is passed to the listener only in native mode; in web
                    // mode onSuccess receives null, as the listener's documentation states.
                    if (useNative()) {
                        callbackAuthenticationInfo = nxpProviderAuthenticationInfo;
                    } else {
                        callbackAuthenticationInfo = null;
                    }
                    resultListener.onSuccess(nxtoyNexonsnResult, callbackAuthenticationInfo);
                }
                dismiss();
                return;
            } else {
                // On any other failure, clearPasswordChars is called on the auth info before the
                // server's errorText is shown, and the dialog stays open.
                nxpProviderAuthenticationInfo.clearPasswordChars();
                showAlertMessage(nxtoyNexonsnResult.errorText);
            }
        };

        if (nxpProviderAuthenticationInfo.getLoginType() == NXToyLoginType.LoginTypeNXCom.getValue()) {
            getNexonSNByNexonAuthInfo(nxpProviderAuthenticationInfo, getNexonSNCallback);
        } else {
            getNexonSNByMembershipInfo(nxpProviderAuthenticationInfo, getNexonSNCallback);
        }
    }

    /**
     * onComplete means the server reactivated the account and the caller should retry. onFailure
     * covers cancel, request failure and a detached activity.
     */
    private interface ReactivateAccountCallback {
        void onComplete();
        void onFailure();
    }

    /**
     * Carries the server response, or a locally built error result, back into
     * requestNexonSNWithAuthInfo regardless of which request produced it.
     */
    private interface GetNexonSNCallback {
        void onComplete(NXToyNexonSNResult nxtoyNexonSnResult);
    }

    /**
     * With no activity attached, this fails at once without any UI. Cancel and dismissal of the
     * prompt both show the localized cancel text and call onFailure. Confirming posts
     * NXPReactivateAccountRequest under a progress dialog. Success shows a short toast and calls
     * onComplete; failure alerts the server's errorText and calls onFailure.
     */
    private void reactivateAccount(String memberId, String guid, int membershipId, ReactivateAccountCallback callback) {
        Activity activity = getActivity();
        if (activity == null) {
            callback.onFailure();
            return;
        }

        NUIAlertDialog alertDialog = new NUIAlertDialog(activity, true);
        alertDialog.setMessage(NUILocaleManager.Companion.getString(applicationContext, R.string.npres_reactivate_account_dialog_description));
        alertDialog.setNegativeButton(NUILocaleManager.Companion.getString(applicationContext, R.string.npres_cancel), new NUIClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                showAlertMessage(getLocaleManager().getString(R.string.npres_reactivate_account_user_cancel_text));
                callback.onFailure();
            }
        });
        // Covers dismissal without a button press, so the caller is told of the failure however
        // the prompt is closed.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showAlertMessage(getLocaleManager().getString(R.string.npres_reactivate_account_user_cancel_text));
                callback.onFailure();
            }
        });
        alertDialog.setPositiveButton(NUILocaleManager.Companion.getString(applicationContext, R.string.npres_reactivate_account_dialog_positive_button_text), new NUIClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                showProgressDialog();
                NXPReactivateAccountRequest reactivateAccountRequest = new NXPReactivateAccountRequest(memberId, guid, membershipId);
                NXToyRequestPostman postman = NXToyRequestPostman.getInstance();
                postman.postRequest(reactivateAccountRequest, new NXToyRequestListener() {
                    @Override
                    public void onComplete(NXToyResult nxToyResult) {
                        dismissProgressDialog();
                        if (nxToyResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                            NXToastUtil.show(applicationContext, getLocaleManager().getString(R.string.npres_reactivate_account_success_text), Toast.LENGTH_SHORT);
                            callback.onComplete();
                        } else {
                            showAlertMessage(nxToyResult.errorText);
                            callback.onFailure();
                        }
                    }
                });
            }
        });

        // Shown through runOnUiThread so the prompt appears on the UI thread even when this runs
        // from a request callback.
        activity.runOnUiThread(() -> alertDialog.show());
    }

    /**
     * A null or empty password returns a locally built TOY_SDK_INTERNAL_LOGIC_ERROR result without
     * any request. The Turnstile token is sent only when the info implements
     * NXPTurnstileVerificationInfo; otherwise an empty string is sent.
     */
    private void getNexonSNByNexonAuthInfo(NXPProviderAuthenticationInfo nxpProviderAuthenticationInfo, GetNexonSNCallback callback) {
        char[] passwordChars = nxpProviderAuthenticationInfo.getPasswordChars();
        if (NXCharUtil.isNullOrEmpty(passwordChars)) {
            callback.onComplete(new NXToyNexonSNResult(NXToyErrorCode.TOY_SDK_INTERNAL_LOGIC_ERROR.getCode(), "password is empty"));
            return;
        }
        String cfToken = "";
        if(nxpProviderAuthenticationInfo instanceof NXPTurnstileVerificationInfo) {
            cfToken = ((NXPTurnstileVerificationInfo) nxpProviderAuthenticationInfo).getCfToken();
        }
        NXToyGetNexonSNByNXKLoginRequest request = new NXToyGetNexonSNByNXKLoginRequest(nxpProviderAuthenticationInfo.getId(), passwordChars, cfToken);
        NXToyRequestPostman postman =  NXToyRequestPostman.getInstance();
        postman.postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult nxToyResult) {
                // The cast assumes the postman answers this request type with an
                // NXToyNexonSNResult. The numeric nexonSN is copied into nexonSNString so both
                // forms are filled.
                NXToyNexonSNResult nxtoyNexonsnResult = (NXToyNexonSNResult)nxToyResult;
                nxtoyNexonsnResult.result.nexonSNString = String.valueOf(nxtoyNexonsnResult.result.nexonSN);
                callback.onComplete(nxtoyNexonsnResult);
            }
        });
    }

    private void getNexonSNByMembershipInfo(NXPProviderAuthenticationInfo nxpProviderAuthenticationInfo, GetNexonSNCallback callback) {
        // Only Naver sends a password, built from the info's chars when present. All other
        // memberships send null along with the ID and the Facebook business token.
        String password = null;
        if (nxpProviderAuthenticationInfo.getLoginType() == NXToyLoginType.LoginTypeNaver.getValue()) {
            char[] chars = nxpProviderAuthenticationInfo.getPasswordChars();
            if (chars != null) {
                password = new String(chars);
            }
        }

        NXToyGetNexonSNByMembershipIdRequest request = new NXToyGetNexonSNByMembershipIdRequest(nxpProviderAuthenticationInfo.getLoginType(), nxpProviderAuthenticationInfo.getId(), nxpProviderAuthenticationInfo.getFbBizToken(),password);
        NXToyRequestPostman postman =  NXToyRequestPostman.getInstance();
        postman.postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult nxToyResult) {
                ToyLog.dd("getNexonSNResult:" + String.valueOf(nxToyResult));
                callback.onComplete(convertToNexonSNResult((NXToyGetNexonSNByMembershipIdResult) nxToyResult));
            }
        });
    }

    /**
     * Copies the membership-ID response into the shared result type, so requestNexonSNWithAuthInfo
     * handles both request kinds the same way.
     */
    private NXToyNexonSNResult convertToNexonSNResult(NXToyGetNexonSNByMembershipIdResult nxtoyGetNexonsnBymembershipResult) {
        NXToyNexonSNResult result = new NXToyNexonSNResult();
        result.errorCode = nxtoyGetNexonsnBymembershipResult.errorCode;
        result.errorText = nxtoyGetNexonsnBymembershipResult.errorText;
        result.errorDetail = nxtoyGetNexonsnBymembershipResult.errorDetail;

        result.result.memSNUuid = nxtoyGetNexonsnBymembershipResult.result.memSNUuid;
        // In this response the SN arrives as a string; it is stored as-is and parsed into the
        // numeric field below.
        result.result.nexonSNString = nxtoyGetNexonsnBymembershipResult.result.nexonSN;
        result.result.npSN = nxtoyGetNexonsnBymembershipResult.result.npSN;
        result.result.memberId = nxtoyGetNexonsnBymembershipResult.result.memberId;
        result.result.memberType = nxtoyGetNexonsnBymembershipResult.result.memberType;


        // The GUID is derived from npSN only when npSN is non-zero, so npSN 12345 gives guid
        // "12345", while npSN 0 leaves guid as the new result holds it.
        if (nxtoyGetNexonsnBymembershipResult.result.npSN != 0) {
            result.result.guid = String.valueOf(nxtoyGetNexonsnBymembershipResult.result.npSN);
        }

        // If the SN string is null or not numeric, the parse error is only logged and nexonSN
        // keeps the value the new result already holds. The string form still reaches the
        // listener.
        try {
            result.result.nexonSN = Long.parseLong(result.result.nexonSNString);
        } catch (NumberFormatException  e) {
            ToyLog.d("numberFormatException e:" + e);
        }
        return result;
    }

    private void showAlertMessage(String message) {
        Activity activity = getActivity();
        // Nothing is shown once the dialog is detached from its activity, which can happen when a
        // network callback arrives late.
        if (activity == null) {
            return;
        }

        String confirm = getLocaleManager().getString(R.string.confirm);

        NUIAlertDialog alertDialog = new NUIAlertDialog(activity);
        alertDialog.setMessage(message);
        // A null listener on the confirm button means it only closes the alert; no flow continues
        // from it.
        alertDialog.setPositiveButton(confirm, null);
        alertDialog.show();
    }

    private void onClickLoginHistoryButton(View v) {
        // Opens the login history dialog with the AGREE alert type over the same activity.
        NXPLoginHistoryDialog newDialog = NXPLoginHistoryDialog.newInstance(getActivity(), NXPLoginHistoryAlertType.AGREE);
        newDialog.showDialog(getActivity(), "NPDialogBase");
    }
    @Override
    public void onClick(String tag) {
        // A tag that is not an integer is logged and the tap is ignored. Otherwise the tag is used
        // directly as the login type.
        int loginType = 0;
        try {
            loginType = Integer.parseInt(tag);
        } catch (NumberFormatException exception) {
            ToyLog.e("parse failed. tag:" + tag + ", exception:" + exception);
            return;
        }

        // The Nexon account always takes the native route, whatever the native flag says. Other
        // memberships use native sign-in only when useNative is true and otherwise take the web
        // route.
        if (useNative() || loginType == NXToyLoginType.LoginTypeNXCom.getValue()) {
            getNexonSNFromNative(loginType);
            return;
        }
        getNexonSNFromWeb(loginType);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        NUILoginSelectView loginSelectView = (NUILoginSelectView) getView();
        // Re-lays out the membership buttons for the new configuration, but only when the view
        // exists and the fragment is still added.
        if (loginSelectView != null && isAdded()) {
            loginSelectView.updateMembershipUI(getActivity());
        }
    }
}
