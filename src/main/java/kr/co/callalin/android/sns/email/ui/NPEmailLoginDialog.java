/*
 * Shows the password step of email login for an address that was already chosen. The address and
 * the session come in through the arguments. The login button and the keyboard's Done action each
 * check the network and save autofill data. They then copy the password into a char array, clear
 * the field and post onLogin to the UI thread. onLogin sends the sign-in request. Its callback
 * sends some outcomes to the listener through handleDialogResult and shows others inside this
 * dialog, then zero-fills the password array. The reset-password link hands control to a reset
 * dialog and relays that dialog's result to the same listener. Cancel paths also report through
 * handleDialogResult, which always dismisses.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.request.NXPAuthRequestCredential;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.ui.auth.util.NUILoginUtilKt;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.common.NUIAlertDialog;

import java.util.Arrays;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.ui.view.NUIEmailLoginView;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.util.NXDeviceUtil;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.internal.ToyLoginResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPEmailLoginDialog extends NPDialogBase {

    public static final String KEY_SESSION = "session";
    public static final String TAG = "NPEmailLoginDialog";

    /**
     * Restored from the arguments by setSession. onLogin reads its type, user id and token, and
     * onResetPassword serializes it again for the reset dialog.
     */
    private NXToySession session;

    public static final String KEY_EMAIL_ID = "emailId";
    /**
     * Read from the arguments in createView; it is shown as the id text and is the address sent at
     * sign-in and passed to password reset.
     */
    private String emailId;

    private NPEmailListener resultListener;
    private NPLocalizedStringWrapper stringWrapper;
    private NUIEmailLoginView emailLoginView;

    /**
     * Stores the theme, email and session JSON as arguments, so createView can rebuild the
     * dialog's state from them.
     */
    public static NPEmailLoginDialog newInstance(Activity activity, String emailId, String session) {

        NPEmailLoginDialog dialog = new NPEmailLoginDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_EMAIL_ID, emailId);
        bundle.putString(KEY_SESSION, session);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        emailLoginView = (NUIEmailLoginView) inflater.inflate(R.layout.nxp_email_login_view, container, false);

        Bundle bundle = getArguments();

        String sessionStr = bundle.getString(KEY_SESSION);
        setSession(sessionStr);

        emailId = bundle.getString(KEY_EMAIL_ID);

        this.stringWrapper = new NPLocalizedStringWrapper(applicationContext);

        emailLoginView.setTitle(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_title));
        emailLoginView.setIdText(emailId);
        emailLoginView.setLoginButtonEnabled(false);
        emailLoginView.setEditHint(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_password_input_hint));
        // Each edit clears the error message, and the login button is enabled only while the field
        // holds at least one character.
        emailLoginView.setPasswordTextChangeListener((charSequence, start, before, count) -> {

            emailLoginView.setErrorMessage("");
            emailLoginView.setLoginButtonEnabled(charSequence.length() > 0);
        });

        // Same steps as the login button below. It returns true even when it stops early for no
        // network or a null field, so the Done action is always consumed.
        emailLoginView.setEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (!NXDeviceUtil.isAvailableNetwork(applicationContext)) {
                    NXToastUtil.show(applicationContext, stringWrapper.getString(com.callalin.platform.ui.R.string.npres_check_network), Toast.LENGTH_SHORT);
                    return true;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Autofill saving is only attempted on Android O and later, where the autofill
                    // framework exists.
                    NUILoginUtilKt.saveAccountInfoToAutofillService(getActivity());
                }

                emailLoginView.hideKeyboard();

                Editable passwordEditText = emailLoginView.getPasswordTextEditable();
                if (null == passwordEditText) {
                    ToyLog.e("EditText is null.");
                    return true;
                }

                // The password is kept as a char array rather than a String so it can be
                // zero-filled once the sign-in response arrives. The visible field is cleared
                // before the request is posted.
                char[] passwordCharArray = NXCharUtil.getChars(passwordEditText);
                emailLoginView.setPasswordText("");
                onClickLoginButton(emailId, passwordCharArray);

                return true;
            }
            return false;
        });

        emailLoginView.setForgotButton(stringWrapper.getString(com.callalin.platform.ui.R.string.np_btn_reset_password), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {

                // Reset runs on the UI thread because it shows a new dialog and dismisses this
                // one.
                runOnUiThread(() -> onResetPassword(emailId));
            }
        });

        emailLoginView.setLoginButton(stringWrapper.getString(com.callalin.platform.ui.R.string.np_btn_login), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {

                if (!NXDeviceUtil.isAvailableNetwork(applicationContext)) {
                    NXToastUtil.show(applicationContext, stringWrapper.getString(com.callalin.platform.ui.R.string.npres_check_network), Toast.LENGTH_SHORT);
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NUILoginUtilKt.saveAccountInfoToAutofillService(getActivity());
                }

                emailLoginView.hideKeyboard();

                Editable passwordEditText = emailLoginView.getPasswordTextEditable();
                if (null == passwordEditText) {
                    ToyLog.e("EditText is null.");
                    return;
                }

                char[] passwordCharArray = NXCharUtil.getChars(passwordEditText);
                emailLoginView.setPasswordText("");
                onClickLoginButton(emailId, passwordCharArray);
            }
        });

        emailLoginView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onCloseBtnClick(v);
            }
        });

        emailLoginView.setOnBackButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackBtnClick(v);
            }
        });

        // Called last, after setIdText has put emailId into the view.
        emailLoginView.preventEmailIdViewAutofillModification(emailId);
        return emailLoginView;
    }

    public void onBackBtnClick(View view) {
        onBackPressed();
    }

    public void onCloseBtnClick(View view) {
        // The close button reports code 90201, while the back path below reports 90204.
        // onResetPassword relies on that second code.
        handleDialogResult(new ToyLoginResult(90201, "user cancel", "user cancel", NXToyLoginType.LoginTypeEmail.getValue()), null);
    }

    @Override
    public void onBackPressed() {

        // While a sign-in request is pending, back is ignored, so the dialog is not dismissed and
        // reported as cancelled before the callback runs.
        if (isShowingProgressDialog()) {
            return;
        }

        handleDialogResult(new ToyLoginResult(90204, "user cancel(onClickBackButton)", "user cancel(onClickBackButton)", NXToyLoginType.LoginTypeEmail.getValue()), null);
    }

    public void setResultListener(NPEmailListener resultListener) {
        this.resultListener = resultListener;
    }

    private void onClickLoginButton(String email, char[] password) {
        runOnUiThread(() -> onLogin(email, password));
    }

    /**
     * Both UUIDs are required. If either is missing it toasts "UUID is null" and returns before
     * any progress is shown or a request is sent.
     */
    private void onLogin(String email, final char[] password) {

        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();

        final String uuid = preferenceController.getUUID();
        final String uuid2 = preferenceController.getUUID2();

        if (NXStringUtil.isNull(uuid) || NXStringUtil.isNull(uuid2)) {
            showToastMessage("UUID is null");
            return;
        }

        showProgressDialog();

        String registeredNPSNId = null;

        int sessionType = session.getType();

        // A user id goes into the credential only when the session type is not a main provider
        // type; otherwise it stays null. The session's token is sent in both cases.
        if (!NXToyLoginType.isMainProviderType(sessionType)) {
            registeredNPSNId = session.getUserId();
        }

        NXPAuthRequestCredential signInCredential = new NXPAuthRequestCredential(registeredNPSNId, session.getNptoken());
        NXToySignInRequest request = new NXToySignInRequest(signInCredential, email, password, uuid, uuid2, NXToyLoginType.LoginTypeEmail.getValue(), new NXToySignInRequestOptionalBody(email));

        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            dismissProgressDialog();

            // The result is cast to ToyLoginResult before the switch, so every branch can use the
            // login-specific fields.
            ToyLoginResult loginResult = (ToyLoginResult) result;
            NXToyErrorCode errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode);
            switch (errorCode) {
                case SUCCESS:
                case WITHDRAWAL_PROCESSING_BY_THE_USER:
                // These three codes carry pending authentication info (login type, email,
                // password) under the "legacy_auth_info_for_email_and_arena" key, along with the
                // "toyresult" JSON that handleDialogResult adds.
                case USING_NPSN_USER_NEED_RESOLVE: {
                    Bundle bundle = new Bundle();
                    NXPPendingAuthenticationInfo emailAuthInfo = createEmailAuthInfo(loginResult, email, password);
                    bundle.putParcelable("legacy_auth_info_for_email_and_arena", emailAuthInfo);

                    handleDialogResult(loginResult, bundle);
                    break;
                }
                case USING_NPSN_USER: {

                    // Reported to the listener without the pending authentication info; the bundle
                    // holds only the "toyresult" entry.
                    handleDialogResult(loginResult, null);
                    break;
                }
                case EMAIL_LOGIN_PASSWORD_INVALID: {

                    // A wrong password keeps the dialog open and shows the message inline. The
                    // field is already empty, so the user types the password again.
                    emailLoginView.setErrorMessage(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_check_password_msg));
                    break;
                }
                case AUTH_BANNED_USER: {

                    // The alert is used only when the ban-dialog preference is on and the activity
                    // is running; otherwise the error text falls back to a toast. For example,
                    // error text "Banned" with code 123 shows "Banned(123)".
                    if (NXToyCommonPreferenceController.getInstance().useBanDialog() && isRunningActivity()) {
                        String buttonText = stringWrapper.getString(com.callalin.platform.ui.R.string.confirm);
                        String resultMsg = result.errorText + "(" + result.errorCode + ")";

                        NUIAlertDialog banDialog = new NUIAlertDialog(getActivity());
                        banDialog.setMessage(resultMsg);
                        banDialog.setPositiveButton(buttonText, null);
                        banDialog.show();

                    } else {
                        showToastMessage(result.errorText);
                    }
                    break;
                }
                default:
                    showToastMessage(result.errorText);
                    break;
            }

            // 사용 후 메모리에서 비워줍니다.
            Arrays.fill(password, '\0');
        });
    }

    /**
     * Returns a value only for the same three codes that onLogin's first case handles, and null
     * for any other code. Because onLogin calls it only from that case, the value put into the
     * bundle is never null there.
     */
    private NXPPendingAuthenticationInfo createEmailAuthInfo(ToyLoginResult loginResult, String email, char[] password) {
        NXPPendingAuthenticationInfo info = null;
        NXToyErrorCode errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(loginResult.errorCode);
        switch (errorCode) {
            case SUCCESS:
            case WITHDRAWAL_PROCESSING_BY_THE_USER:
            case USING_NPSN_USER_NEED_RESOLVE:
                info = new NXPPendingAuthenticationInfo(
                        new NXPProviderAuthenticationInfo(
                                NXToyLoginType.LoginTypeEmail.getValue(),
                                email,
                                password,
                                email
                        ),
                        loginResult.result.withdrawExpiresIn,
                        loginResult.errorCode
                );
                break;
        }
        return info;
    }

    /**
     * The extra bundle, when given, is reused and gains a "toyresult" entry holding the result as
     * JSON. The listener is called before dismiss, and the dialog is dismissed even when no
     * listener is set.
     */
    private void handleDialogResult(ToyLoginResult loginResult, Bundle extraBundle) {
        if (resultListener != null) {

            Bundle bundle = extraBundle == null ? new Bundle() : extraBundle;
            String resultString = NXJsonUtil.toJsonString(loginResult);

            bundle.putString("toyresult", resultString);
            resultListener.onComplete(loginResult.errorCode, loginResult.errorText, bundle);
        }

        dismiss();
    }

    private void onResetPassword(String id) {

        Gson gson = new Gson();
        // The session is serialized again so the reset dialog, and any login dialog reopened from
        // it, starts from the same session.
        String jsonSession = gson.toJson(session);

        // Captured up front because this dialog is dismissed right after the reset dialog is
        // shown, and the reset callback runs later.
        final Activity activity = getActivity();
        NPEmailResetPasswordDialog resetPasswordDialog = NPEmailResetPasswordDialog.newInstance(getActivity(), id, jsonSession);
        resetPasswordDialog.setResultListener((code, errorString, bundle) -> {
            // Code 90204 is the same code this dialog's back path reports. It reopens a fresh
            // login dialog for the same id and session, with the same listener, instead of
            // finishing the flow.
            if (code == 90204) {
                NPEmailLoginDialog loginDialog = NPEmailLoginDialog.newInstance(activity, id, jsonSession);
                loginDialog.setResultListener(resultListener);
                loginDialog.showDialog(activity, TAG);
                return;
            }

            // When the reset dialog returns no bundle, one is built with a "toyresult" JSON entry,
            // so the listener gets the same shape of bundle as handleDialogResult produces.
            if (bundle == null) {
                NXToyResult tempResult = new NXToyResult(code, errorString, errorString, NXToyLoginType.LoginTypeEmail.getValue());
                bundle = new Bundle();
                String resultString = NXJsonUtil.toJsonString(tempResult);
                bundle.putString("toyresult", resultString);
            }

            if (resultListener != null) {
                resultListener.onComplete(code, errorString, bundle);
            }
        });

        // The reset dialog is shown before this one is dismissed, so one of the two dialogs stays
        // on screen.
        resetPasswordDialog.showDialog(activity, "NPEmailResetPasswordDialog");
        dismiss();
    }

    private void showToastMessage(final String msg) {

        // Posted to the UI thread so the toast can be shown from the request callback.
        runOnUiThread(() -> NXToastUtil.show(applicationContext, msg, Toast.LENGTH_LONG));
    }

    /**
     * When NXStringUtil.isNotNull rejects the JSON, a fresh session object is used, so session is
     * never null when onLogin reads its type and token.
     */
    private void setSession(final String jsonSession) {

        if (NXStringUtil.isNotNull(jsonSession)) {
            this.session = NXJsonUtil.fromObject(jsonSession, NXToySession.class);
        } else {
            this.session = new NXToySession();
        }
    }
}
