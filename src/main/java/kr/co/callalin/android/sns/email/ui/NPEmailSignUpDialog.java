/*
 * Collects a password for the email passed in the arguments and sends a sign-up request. The
 * sign-up button is enabled only while the password field has text. Sign-up runs from the button
 * or the keyboard's done action, and a local length check blocks passwords of five characters or
 * fewer. On success, withdrawal-in-progress or need-resolve, the callback attaches pending
 * authentication info under "legacy_auth_info_for_email_and_arena". USING_NPSN_USER is reported
 * without that info. Any other code shows a toast and keeps the dialog open. Every reported
 * outcome goes through handleDialogResult, which adds the result JSON and dismisses.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.model.NXPPendingAuthenticationInfo;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.ui.auth.util.NUILoginUtilKt;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.ui.view.NUIEmailSignUpView;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.npaccount.auth.request.NXToySignUpNPAARequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.internal.ToyLoginResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPEmailSignUpDialog extends NPDialogBase {
    public static final String TAG = "NPEmailSignUpDialog";
    public static final String KEY_SESSION = "session";
    public static final String KEY_EMAIL_ID = "emailId";
    private NUIEmailSignUpView emailSignUpView;
    private NXToySession session;
    private String emailId;
    private NPEmailListener resultListener;

    private NPLocalizedStringWrapper stringWrapper;

    /**
     * The email and session arrive through the arguments. onSignUp reads the email from them again
     * instead of from the displayed id text.
     */
    public static NPEmailSignUpDialog newInstance(Activity activity, String emailId, String session) {
        NPEmailSignUpDialog dialog = new NPEmailSignUpDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme",getToyDefaultTheme(activity));
        args.putString(KEY_EMAIL_ID, emailId);
        args.putString(KEY_SESSION, session);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        //view InFlate
        emailSignUpView =  (NUIEmailSignUpView) inflater.inflate(R.layout.nxp_email_signup_view, container, false);

        // The session string is parsed here, or replaced by an empty NXToySession when null.
        setSession(getArguments().getString(NPEmailSignUpDialog.KEY_SESSION));
        this.emailId = getArguments().getString(NPEmailSignUpDialog.KEY_EMAIL_ID);

        this.stringWrapper = new NPLocalizedStringWrapper(this.applicationContext);

        emailSignUpView.setTitle(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_sign_up_title));
        emailSignUpView.setDescriptionText(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_create_desc_msg));
        emailSignUpView.setIdText(this.emailId);
        // The button starts disabled; the edit listener below enables it once a character is
        // typed.
        emailSignUpView.setSignUpButtonEnabled(false);

        emailSignUpView.setEditHint(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_create_password_input_hint));
        // Any non-empty text enables the button, even one character, so length is checked only in
        // onSignUp. Clearing the field also clears any shown error message.
        emailSignUpView.setEditListener((charSequence, start, before, count) -> {
            if(charSequence.length() > 0){
                emailSignUpView.setSignUpButtonEnabled(true);
            }
            else{
                emailSignUpView.setErrorMessage("");
                emailSignUpView.setSignUpButtonEnabled(false);
            }

        });

        // Done runs onSignUp even when the button is disabled. With an empty field, the length
        // check in onSignUp just shows the warning. Returning true consumes the action.
        emailSignUpView.setEditorActionListener((view, actionId, event) -> {
            if((actionId == EditorInfo.IME_ACTION_DONE)) {
                onSignUp();
                return true;
            }
            return false;
        });
        emailSignUpView.setTermsPolicyTextView(stringWrapper.getString(com.callalin.platform.ui.R.string.np_login_terms_and_policy), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                showTerms();
            }
        });
        emailSignUpView.setSignUpButton(stringWrapper.getString(com.callalin.platform.ui.R.string.np_btn_signup), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onSignUp();
            }
        });
        emailSignUpView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onCloseBtnClick(v);
            }
        });
        emailSignUpView.setOnBackButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackBtnClick(v);
            }
        });
        emailSignUpView.preventEmailIdViewAutofillModification(this.emailId);

        return emailSignUpView;
    }

    public void onBackBtnClick(View view){
        onBackPressed();
    }
    /**
     * Close reports 90201 tagged with the email login type. handleDialogResult supplies the bundle
     * and dismisses.
     */
    public void onCloseBtnClick(View view){
        ToyLoginResult loginResult = new ToyLoginResult(90201, "user cancel", "user cancel", NXToyLoginType.LoginTypeEmail.getValue());
        this.handleDialogResult(loginResult, null);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a sign-up request shows progress. Otherwise it reports 90204
        // through the same path as close.
        if(this.progressDialog.isShowing()) {
            return;
        }

        ToyLoginResult loginResult = new ToyLoginResult(90204, "user cancel(onClickBackButton)","user cancel(onClickBackButton)",
                NXToyLoginType.LoginTypeEmail.getValue());
        this.handleDialogResult(loginResult, null);
    }

    public void setResultListener(NPEmailListener resultListener) {
        this.resultListener = resultListener;
    }

    private void onSignUp(){
        String password = emailSignUpView.getPasswordText();
        // Passwords of five characters or fewer are rejected without a request. For example,
        // "abcde" (5) shows the warning and "abcdef" (6) proceeds.
        if(password.length() <= 5){
            emailSignUpView.setErrorMessage(this.stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_password_length_warning_msg));
        }
        else {
            // The autofill save is attempted only on API 26 (Android O) and later, where the
            // platform autofill framework exists.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NUILoginUtilKt.saveAccountInfoToAutofillService(getActivity());
            }
            this.emailSignUpView.hideKeyboard();
            String emailId = getArguments().getString(NPEmailSignUpDialog.KEY_EMAIL_ID);
            emailSignUpView.setErrorMessage("");
            // A null or empty email skips the request and only shows a toast, so no progress
            // dialog is left open.
            if(!NXStringUtil.isNullOrEmpty(emailId)) {
                this.showProgressDialog();
                NXToySignInRequestOptionalBody optionalBody = new NXToySignInRequestOptionalBody(emailId);

                NXToySignUpNPAARequest request = new NXToySignUpNPAARequest(emailId, password, optionalBody);
                NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                    @Override
                    public void onComplete(NXToyResult result) {
                        dismissProgressDialog();
                        // The cast requires the postman to deliver a ToyLoginResult for this
                        // request. The tag is overwritten so the listener sees the result as an
                        // email login.
                        ToyLoginResult loginResult = (ToyLoginResult) result;
                        loginResult.requestTag = NXToyRequestTag.LoginWithEmail.getValue();

                        switch (NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode)) {
                            case SUCCESS:
                                Bundle tempBundle = new Bundle();
                                // These three codes carry pending auth info built from the email
                                // and a fresh char copy of the password. createEmailAuthInfo
                                // returns non-null only for exactly these codes.
                                tempBundle.putParcelable("legacy_auth_info_for_email_and_arena", createEmailAuthInfo(loginResult, emailId, password.toCharArray()));
                                handleDialogResult(loginResult, tempBundle);
                                break;
                            case WITHDRAWAL_PROCESSING_BY_THE_USER:
                            case USING_NPSN_USER_NEED_RESOLVE:
                                Bundle withdrawAuthInfoBundle = new Bundle();
                                withdrawAuthInfoBundle.putParcelable("legacy_auth_info_for_email_and_arena", createEmailAuthInfo(loginResult, emailId, password.toCharArray()));
                                handleDialogResult(loginResult, withdrawAuthInfoBundle);
                                break;
                            // This code is reported without auth info; handleDialogResult still
                            // adds the result JSON.
                            case USING_NPSN_USER:
                                handleDialogResult(loginResult, null);
                                break;
                            // Unhandled codes call no listener and do not dismiss, so the user can
                            // edit the password and retry.
                            default:
                                showToastMessage(result.errorText);
                                break;
                        }
                    }
                });
            }
            else{
                showToastMessage("ID or password error");
            }
        }
    }

    /**
     * Returns pending authentication info for success, withdrawal-in-progress and need-resolve,
     * and null for any other code. The email fills two argument positions. The withdrawal expiry
     * is read from result.result, so that field must be present for these codes.
     */
    private NXPPendingAuthenticationInfo createEmailAuthInfo(ToyLoginResult result, String email, char[] password) {
        switch (NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode)) {
            case SUCCESS:
            case WITHDRAWAL_PROCESSING_BY_THE_USER:
            case USING_NPSN_USER_NEED_RESOLVE:
                return new NXPPendingAuthenticationInfo(
                        new NXPProviderAuthenticationInfo(
                                NXToyLoginType.LoginTypeEmail.getValue(),
                                email,
                                password,
                                email
                        ),
                        result.result.withdrawExpiresIn,
                        result.errorCode);
            default:
                return null;
        }
    }

    /**
     * Without a listener, this only dismisses. With one, a null bundle is replaced by a new one
     * and the result JSON is added under "toyresult" next to any auth info already in the bundle.
     * The dialog is dismissed in both cases.
     */
    private void handleDialogResult(ToyLoginResult result, Bundle bundle){
        if(this.resultListener != null) {
            if(bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("toyresult", NXJsonUtil.toJsonString(result));

            this.resultListener.onComplete(result.errorCode, result.errorText, bundle);
        }

        dismiss();
    }

    /**
     * The terms code comes from the app's manifest meta-data when present. A missing package
     * leaves it null. The fallback is picked from the saved locale: JA_JP gives "2" and any other
     * locale gives "3". The URL is the Page server URL plus "/term/" plus that code, for example
     * base + "/term/3".
     */
    private void showTerms(){
        String termType = null;
        String TERM_TYPE_META_KEY = "NPUILoginEmailSignupTermsCode";
        try {
            ApplicationInfo app = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                termType = bundle.getString(TERM_TYPE_META_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (NXStringUtil.isNull(termType)) {
            switch (NXLocale.getLocaleCode(NXToyCommonPreferenceController.getInstance().getLocale())) {
                case JA_JP:
                    termType = "2";
                    break;
                default:
                    termType = "3";
            }
        }

        String emailTermsUrl = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page) + "/term/" + termType;
        NPEmailWebDialog dialog = NPEmailWebDialog.newInstance(this.getActivity(), emailTermsUrl);
        dialog.showDialog(this.getActivity(), "NPEmailWebDialog");
    }
    /**
     * The toast is posted to the UI thread because it is called from the sign-up request callback.
     */
    private void showToastMessage(final String text){
        getActivity().runOnUiThread(() -> NXToastUtil.show(applicationContext,text, Toast.LENGTH_LONG));
    }

    /**
     * A null string yields an empty NXToySession, so the session field is never null after
     * createView.
     */
    private void setSession(String session){
        if (NXStringUtil.isNotNull(session)) {
            this.session = NXJsonUtil.fromObject(session, NXToySession.class);
        } else {
            this.session = new NXToySession();
        }
    }
}
