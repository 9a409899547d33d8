/*
 * Shows a modal sign-in form for the NXCom login type, collects an ID and password, posts a login
 * request, and reports the outcome to a provider authentication listener. newInstance packs the
 * theme, an optional prefilled ID and a sign-up flag into the arguments, and createView reads them
 * back to wire localized labels, text watchers and button handlers. The sign-up flag also picks
 * which request signIn posts, and so which result type the inactive-account branch casts to. The
 * password moves as a char array and is zero-filled once an attempt ends. Sign-up and ID or
 * password search go to an optional event delegate.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.callalin.core.auth.AuthErrorCode;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.model.NXPAuthError;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.ui.auth.util.NUILoginUtilKt;
import com.callalin.platform.ui.common.NUIAlertDialog;
import com.callalin.platform.ui.util.NUILocaleManager;

import java.util.Arrays;

import kr.co.callalin.android.sns.nxcom.NXPNexonComEventDelegate;
import kr.co.callalin.android.sns.nxcom.ui.view.NUINexonLoginView;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.npaccount.auth.request.NXPValidateNXLoginRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByNXKLoginRequest;
import kr.co.callalin.npaccount.auth.result.NXPValidateNXLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;
import kr.co.callalin.npaccount.services.NXPService;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPNXComSignInDialog extends NPDialogBase {

    public static final String TAG = "NXPNXComSignInDialog";
    /**
     * Argument key for the ID to prefill; the simple sign-up callback also reads the new account
     * ID from its result data under this key.
     */
    public static final String KEY_NEXON_ACCOUNT_ID = "key_nexon_id";

    /**
     * Argument key for the sign-up flag; when it is absent, createView treats it as true.
     */
    public static final String KEY_SUPPORT_SIGN_UP = "key_support_nexon_sign_up";

    /**
     * Optional receiver of the sign-in outcome; every use checks it for null first, so without it
     * the dialog still closes but reports nothing.
     */
    private NXPProviderAuthenticationListener resultListener;
    private NUINexonLoginView nexonLoginView;
    private String localeCode;
    private boolean supportSignUp;

    /**
     * Optional delegate for sign-up and ID or password search; each button handler returns without
     * effect when it is null.
     */
    private NXPNexonComEventDelegate eventHandler;

    /**
     * The theme is resolved from the activity now, while the ID and flag are read back in
     * createView.
     */
    public static NXPNXComSignInDialog newInstance(Activity activity, String nexonAccountId, boolean supportSignUp) {
        NXPNXComSignInDialog dialog = new NXPNXComSignInDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_NEXON_ACCOUNT_ID, nexonAccountId);
        args.putBoolean(KEY_SUPPORT_SIGN_UP, supportSignUp);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Arguments are always set by newInstance, so this is expected to be non-null when the
        // dialog is built that way.
        Bundle arguments = getArguments();
        nexonLoginView = (NUINexonLoginView) inflater.inflate(R.layout.nxp_nexon_login_view, container, false);

        localeCode = NXToyCommonPreferenceController.getInstance().getLocale();
        nexonLoginView.setIdEditHint(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_id_hint));
        nexonLoginView.setIdTextChangeListener((sequence, start, before, count) -> {
            onChangeIdText(sequence);
        });
        nexonLoginView.setPasswordEditHint(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_pw_hint));
        nexonLoginView.setPasswordTextChangeListener((sequence, start, before, count) -> {
            onChangePasswordText(sequence);
        });
        // A blank or missing ID leaves the field empty rather than filling it with whitespace.
        String nexonAccountId = arguments.getString(KEY_NEXON_ACCOUNT_ID, "");
        if (NXStringUtil.isNotBlank(nexonAccountId)) {
            nexonLoginView.setIdText(nexonAccountId);
        }

        nexonLoginView.setLoginButton(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_login), this::onClickSignInButton);

        // The same flag also decides later which login request signIn sends.
        supportSignUp = arguments.getBoolean(KEY_SUPPORT_SIGN_UP, true);
        if (supportSignUp) {
            nexonLoginView.setSignUpButton(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nxjoin_description), this::onClickSignUpButton);
        } else {
            nexonLoginView.setSignUpVisibility(View.GONE);
        }

        nexonLoginView.setSearchIdButton(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_searchid_btn), this::onClickSearchIdButton);
        nexonLoginView.setSearchPwButton(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_searchpw_btn), this::onClickSearchPasswordButton);

        nexonLoginView.setOnCloseButtonClickListener(this::onClickCloseButton);
        // Runs after the ID may have been prefilled, so the button starts disabled until both text
        // watchers see non-empty input.
        nexonLoginView.setLoginButtonEnabled(false);

        return nexonLoginView;
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, back and close are ignored, so the response callback is
        // the only thing that can end the dialog.
        if (isShowingProgressDialog()) {
            return;
        }

        if (resultListener != null) {
            // Cancellation is reported as a failure with code 90201 before the dialog closes.
            resultListener.onFailure(new NXPAuthError(90201, "user cancel", "user cancel"));
        }
        super.onBackPressed();
    }

    @Override
    public void dismiss() {
        // Clears both fields before dropping the view. Because nexonLoginView becomes null here, a
        // second dismiss skips this block.
        if (nexonLoginView != null) {
            nexonLoginView.setIdText("");
            nexonLoginView.clearPasswordText();
            nexonLoginView = null;
        }
        super.dismiss();
    }

    public void setResultListener(NXPProviderAuthenticationListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setEventHandler(NXPNexonComEventDelegate eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * The caller hands over ownership of passwordChars. This method zero-fills it on every exit
     * except the empty-password check, where there is nothing to clear.
     */
    private void signIn(String id, final char[] passwordChars) {
        if (NXStringUtil.isNullOrBlank(id)) {
            nexonLoginView.setErrorMessage(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_need_id));
            if (NXCharUtil.isNotEmpty(passwordChars)) {
                Arrays.fill(passwordChars, (char) 0);
            }
            return;
        }

        if (NXCharUtil.isNullOrEmpty(passwordChars)) {
            nexonLoginView.setErrorMessage(NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.nplogin_need_pw));
            return;
        }

        showProgressDialog();

        // ID가 이메일일 경우 이메일을 전달한다
        String emailAddress = NXStringUtil.isValidEmail(id) ? id : null;

        // Runs when the request completes. It first closes the progress dialog so the back button
        // works again.
        NXToyRequestListener nxRequestListener = nxResult -> {
            dismissProgressDialog();

            if (nxResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) { // 로그인 실패일 경우
                // For an inactive account, the listener gets the credentials together with the
                // member ID, guid and member type from the server. The dialog then closes instead
                // of showing an inline error.
                if (nxResult.errorCode == NXToyErrorCode.INACTIVE_ACCOUNT.getCode()) {
                    if (this.resultListener != null) {
                        NXPProviderAuthenticationInfo providerAuthenticationInfo = new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNXCom.getValue(), id, passwordChars, emailAddress);
                        String nexonID;
                        String guid;
                        int inactiveType;

                        // The result class matches the request chosen below: a validate result
                        // when sign-up is supported, a serial-number result otherwise.
                        if(nxResult instanceof NXPValidateNXLoginResult) {
                            nexonID = ((NXPValidateNXLoginResult)nxResult).result.memberId;
                            guid = ((NXPValidateNXLoginResult)nxResult).result.guid;
                            inactiveType = ((NXPValidateNXLoginResult)nxResult).result.memberType;
                        } else {
                            nexonID = ((NXToyNexonSNResult)nxResult).result.memberId;
                            guid = ((NXToyNexonSNResult)nxResult).result.guid;
                            inactiveType = ((NXToyNexonSNResult)nxResult).result.memberType;
                        }

                        NXPAuthError result = new NXPAuthError(nxResult.errorCode, nxResult.errorText,
                                nxResult.errorDetail, providerAuthenticationInfo, guid, nexonID, inactiveType);

                        resultListener.onFailure(result);
                    }
                    dismiss();
                } else if (nxResult.errorCode == AuthErrorCode.NeedTurnstileVerification.value) {
                    if (this.resultListener != null) {
                        NXPProviderAuthenticationInfo providerAuthenticationInfo = new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNXCom.getValue(), id, passwordChars, emailAddress);
                        NXPAuthError result = new NXPAuthError(nxResult.errorCode, nxResult.errorText, nxResult.errorDetail, providerAuthenticationInfo);
                        resultListener.onFailure(result);
                    }
                    dismiss();
                } else {
                    // For any other failure the dialog stays open and shows the server's error
                    // text, so the user can edit and retry.
                    nexonLoginView.setErrorMessage(nxResult.errorText);
                }

                // Reached after every failure branch, including those that already called dismiss.
                Arrays.fill(passwordChars, (char) 0);

                return;
            }

            if (this.resultListener != null) {
                // The listener receives the credentials before the array is cleared on the next
                // statement.
                NXPProviderAuthenticationInfo providerAuthenticationInfo = new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNXCom.getValue(), id, passwordChars, emailAddress);

                this.resultListener.onSuccess(providerAuthenticationInfo);
            }
            Arrays.fill(passwordChars, (char) 0);

            dismiss();
        };

        if (supportSignUp) {
            NXPValidateNXLoginRequest request = new NXPValidateNXLoginRequest(id, passwordChars);
            NXToyRequestPostman.getInstance().postRequest(request, nxRequestListener);
        } else {
            // The third argument is always an empty string in this path.
            NXToyGetNexonSNByNXKLoginRequest request = new NXToyGetNexonSNByNXKLoginRequest(id, passwordChars, "");
            NXToyRequestPostman.getInstance().postRequest(request, nxRequestListener);
        }
    }

    private void onClickSignUpButton(View view) {
        if (eventHandler == null) {
            ToyLog.d("callalin.com sign up button eventHandler is null");

            return;
        }

        // Chooses between the full sign-up flow, which only fills in the new ID, and the simple
        // flow, which signs in right away with the returned credentials.
        if(!NXPService.getInstance().useKrpcSimpleSignUp()) {
            eventHandler.onSignUpNXCom(getActivity(), (errorCode, errorText, data) -> {
                if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    String nexonAccountId = data.getString(KEY_NEXON_ACCOUNT_ID, "");
                    nexonLoginView.setIdText(nexonAccountId);
                }
            });
        } else {
            eventHandler.onSimpleSignUp(getActivity(), (errorCode, errorText, data) -> {
                if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    String message;
                    if (errorCode == AuthErrorCode.InvalidSignUpCredentials.value) {

                        message = NUILocaleManager.Companion.getString(applicationContext, com.callalin.platform.ui.R.string.npres_login_retry_message);

                    } else {

                        // Unknown failures append the raw code to the retry message. For example,
                        // code 1234 shows the common retry text followed by " (1234)".
                        message = NUILocaleManager.Companion.getString(applicationContext, com.callalin.platform.ui.R.string.npres_common_error_retry_message) + " ("+errorCode+")";

                    }
                    NUIAlertDialog alert = new NUIAlertDialog(getActivity());
                    alert.setMessage(message);
                    alert.setPositiveButton(NUILocaleManager.Companion.getString(applicationContext, com.callalin.platform.ui.R.string.confirm), null);
                    alert.show();
                    return;
                }

                String nexonAccountId = data.getString(KEY_NEXON_ACCOUNT_ID, "");
                // The simple sign-up result carries the password Base64-encoded. It is decoded to
                // bytes, then to chars, so it enters signIn as a char array like a typed password.
                byte[] decodedPassword = NXByteUtil.base64Decode(data.getString("base64EncodedPassword", ""));
                char[] password = NXCharUtil.toCharArray(decodedPassword);

                signIn(nexonAccountId, password);
            });
        }
    }

    private void onClickSignInButton(View view) {
        // Checking the network before anything else keeps the typed password in the field, so the
        // user can retry after reconnecting.
        if (!NXDeviceUtil.isAvailableNetwork(applicationContext)) {
            NXToastUtil.show(applicationContext, NXLocalizedString.getText(applicationContext, localeCode, com.callalin.platform.ui.R.string.npres_check_network), Toast.LENGTH_SHORT);

            return;
        }

        // The autofill save call is made only on Android 8.0 (API 26) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NUILoginUtilKt.saveAccountInfoToAutofillService(getActivity());
        }

        nexonLoginView.hideKeyboard();

        // Trimming means an ID of only spaces becomes empty, and signIn then rejects it with the
        // need-ID message.
        String id = nexonLoginView.getIdText().trim();

        Editable passwordEditableObject = nexonLoginView.getPasswordTextEditable();
        if (passwordEditableObject == null) {
            ToyLog.e("EditText is null.");
            return;
        }
        // Reading chars from the Editable keeps the password out of an immutable String. The field
        // is then cleared, so the array becomes the only copy handed to signIn.
        char[] password = NXCharUtil.getChars(passwordEditableObject);

        nexonLoginView.clearPasswordText();
        // Clears any earlier error so a message shown after this comes only from the new attempt.
        nexonLoginView.setErrorMessage("");

        signIn(id, password);
    }

    private void onClickSearchIdButton(View view) {
        if (eventHandler != null) {
            eventHandler.onSearchID(getActivity());
        }
    }

    private void onClickSearchPasswordButton(View view) {
        if (eventHandler != null) {
            eventHandler.onSearchPassword(getActivity());
        }
    }

    private void onClickCloseButton(View view) {
        // The close button goes through the same path as back, including the in-progress guard and
        // the cancel report.
        onBackPressed();
    }

    /**
     * The login button is enabled only while both fields are non-empty. Length is checked without
     * trimming, so a spaces-only ID still enables it, and that case is rejected later in signIn.
     */
    private void onChangeIdText(CharSequence sequence) {
        if (sequence.length() == 0) {
            nexonLoginView.setLoginButtonEnabled(false);
        } else {
            boolean idPasswordInputValid = !nexonLoginView.getPasswordText().isEmpty();
            nexonLoginView.setLoginButtonEnabled(idPasswordInputValid);
        }
    }

    private void onChangePasswordText(CharSequence sequence) {
        // Editing the password clears a previous server error, but editing the ID does not.
        nexonLoginView.setErrorMessage("");

        if (sequence.length() == 0) {
            nexonLoginView.setLoginButtonEnabled(false);
        } else {
            boolean idPasswordInputValid = !nexonLoginView.getIdText().isEmpty();
            nexonLoginView.setLoginButtonEnabled(idPasswordInputValid);
        }
    }
}
