/*
 * Asks whether an email address is registered, after checking its format locally. createView
 * restores the session from the arguments and wires the view. The continue button and the
 * keyboard's Done action both lead to onContinue. That method posts the check request and, on
 * success, gives the listener the registered flag and the typed address, then dismisses. Back and
 * close report code 90201 with no email instead. setEmailId and setResultListener must be called
 * before the view is created, because createView reads emailId only once and results are dropped
 * when no listener is set.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.android.sns.email.ui.view.NUIEmailLoginCheckView;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.npaccount.auth.request.NXToyIsRegisteredNPAARequest;
import kr.co.callalin.npaccount.auth.result.NXToyCheckEmailAccountRegisteredResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPEmailLoginCheckDialog extends NPDialogBase implements TextView.OnEditorActionListener {

    public static final String KEY_SESSION = "session";
    public static final String TAG = "NPEmailLoginCheckDialog";

    public interface NXPEmailLoginCheckListener {

        void onComplete(int errorCode, String errorString, boolean isRegistered, String email);
    }

    /**
     * Filled by setSession from the arguments, so it is set once createView has run.
     */
    private NXToySession session;

    private NPLocalizedStringWrapper stringWrapper;
    private NUIEmailLoginCheckView emailLoginCheckView;
    private NXPEmailLoginCheckListener resultListener;
    /**
     * Optional prefill, read only in createView, so setting it after the view exists has no
     * visible effect.
     */
    private String emailId;

    /**
     * Puts the theme and the session JSON in the arguments so that createView can restore the
     * session when the dialog is created.
     */
    public static NPEmailLoginCheckDialog newInstance(Activity activity, String session) {

        NPEmailLoginCheckDialog dialog = new NPEmailLoginCheckDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putString(KEY_SESSION, session);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        emailLoginCheckView = (NUIEmailLoginCheckView) inflater.inflate(R.layout.nxp_email_login_check_view, container, false);

        Bundle bundle = getArguments();
        String sessionStr = bundle.getString(KEY_SESSION);
        setSession(sessionStr);
        this.stringWrapper = new NPLocalizedStringWrapper(applicationContext);

        emailLoginCheckView.setBackButtonInvisible();
        emailLoginCheckView.setTitle(stringWrapper.getString(com.callalin.platform.ui.R.string.nplogin_type_email_btn));
        // Empty input disables continue and clears any earlier format warning, so erasing a
        // rejected address removes its message. Any character enables the button again, and full
        // validation is left to onContinue.
        emailLoginCheckView.setEditListener((charSequence, start, before, count) -> {

            if (charSequence.length() > 0) {
                emailLoginCheckView.setContinueButtonEnabled(true);
            } else {
                emailLoginCheckView.setErrorMessage("");
                emailLoginCheckView.setContinueButtonEnabled(false);
            }
        });

        emailLoginCheckView.setEditorActionListener(this);
        emailLoginCheckView.setEditHint(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_email_input_hint));
        // Starts disabled and is enabled just below only when emailId passes
        // NXStringUtil.isNotNull.
        emailLoginCheckView.setContinueButtonEnabled(false);

        if (NXStringUtil.isNotNull(emailId)) {
            emailLoginCheckView.setIdText(emailId);
            emailLoginCheckView.setContinueButtonEnabled(true);
        }

        emailLoginCheckView.setContinueButton(stringWrapper.getString(com.callalin.platform.ui.R.string.np_btn_continue), new NUIClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onContinue();
            }
        });

        emailLoginCheckView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onCloseBtnClick(v);
            }
        });

        return emailLoginCheckView;
    }

    public void onCloseBtnClick(View view) {
        onBackPressed();
    }

    /**
     * With a listener set, it is told first, with isRegistered false and an empty email; in every
     * case the base class then closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (resultListener != null) {

            Bundle resultBundle = new Bundle();
            NXToyResult result = new NXToyResult(90201, "user canceled", "");
            String resultString = NXJsonUtil.toJsonString(result);
            resultBundle.putString("toyresult", resultString);
            resultListener.onComplete(90201, "user cancel", false, "");
        }
        super.onBackPressed();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Done on the soft keyboard runs the same check as the continue button and consumes the
        // event; other actions return false so their default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            onContinue();
            return true;
        }
        return false;
    }

    public void setResultListener(NXPEmailLoginCheckListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    private void onContinue() {

        // An address over 50 characters, or failing isValidEmail, shows the format warning inline
        // and sends no request.
        String emailTxt = emailLoginCheckView.getEmailText();

        if (emailTxt.length() > 50 || !NXStringUtil.isValidEmail(emailTxt)) {
            emailLoginCheckView.setErrorMessage(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_login_check_email_format_warning_msg));
            return;
        }

        // Shown before the request is posted and dismissed first in the callback, whatever the
        // outcome.
        progressDialog.show();
        NXToyIsRegisteredNPAARequest request = new NXToyIsRegisteredNPAARequest(emailTxt);

        NXToyRequestPostman.getInstance().postRequest(request, result -> {

            progressDialog.dismiss();

            if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {

                NXToyCheckEmailAccountRegisteredResult checkResult = (NXToyCheckEmailAccountRegisteredResult) result;

                // Registration arrives as an integer flag, and only the value 1 counts as
                // registered; 0 or any other value gives false.
                boolean isRegistered = checkResult.result.isRegistered == 1;
                if (resultListener != null) {
                    resultListener.onComplete(checkResult.errorCode, checkResult.errorText, isRegistered, emailTxt);
                }
                dismiss();
            } else {
                // On failure the dialog stays open with the typed address so the user can retry,
                // and the server's error text appears as a long toast.
                showToastMessage(result.errorText);
            }
        });
    }

    private void showToastMessage(final String msg) {

        // Posts to the activity's UI thread so the toast can be shown from the request callback.
        // getActivity() must still return the host activity at that point.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NXToastUtil.show(applicationContext, msg, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * When isNotNull rejects the JSON, a fresh session object is used instead, so the field is
     * never null once createView has run.
     */
    private void setSession(final String jsonSession) {

        if (NXStringUtil.isNotNull(jsonSession)) {
            this.session = NXJsonUtil.fromObject(jsonSession, NXToySession.class);
        } else {
            this.session = new NXToySession();
        }
    }
}
