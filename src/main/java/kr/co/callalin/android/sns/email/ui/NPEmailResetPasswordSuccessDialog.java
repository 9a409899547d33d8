/*
 * Shows the confirmation that a reset was requested, with the email inserted into the sub-message.
 * The email and the session JSON string come from the fragment arguments. The session is kept as
 * the raw string and is never parsed; it is only passed back to NPEmailResetPasswordDialog. Three
 * exits behave differently. The go-back button reports 90204 and closes. Close reports 90201 with
 * a "toyresult" bundle. The back button reopens the reset dialog with the same email, session and
 * listener.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.ui.view.NUIEmailLoginResetPasswordSuccessView;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPEmailResetPasswordSuccessDialog extends NPDialogBase {
    public static final String TAG = "NPEmailResetPasswordSuccessDialog";
    public static final String KEY_EMAIL_ID = "emailId";
    public static final String KEY_SESSION = "session";
    private String emailId;
    private String session;
    private NPEmailListener resultListener;

    /**
     * The session string passes through unchanged so a later back press can rebuild the reset
     * dialog with exactly what it was given.
     */
    public static NPEmailResetPasswordSuccessDialog newInstance(Activity activity, String emailId, String session) {
        NPEmailResetPasswordSuccessDialog npToyEmailResetPasswordSuccessDialog = new NPEmailResetPasswordSuccessDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme",getToyDefaultTheme(activity));
        args.putString(KEY_EMAIL_ID, emailId);
        args.putString(KEY_SESSION, session);
        npToyEmailResetPasswordSuccessDialog.setArguments(args);

        return npToyEmailResetPasswordSuccessDialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        //view InFlate
        NUIEmailLoginResetPasswordSuccessView emailLoginResetPasswordSuccessView =  (NUIEmailLoginResetPasswordSuccessView) inflater.inflate(R.layout.nxp_email_login_reset_passwd_success_view, container, false);

        // onBackPressed uses these two fields, so it depends on createView having run first.
        this.emailId = getArguments().getString(NPEmailResetPasswordSuccessDialog.KEY_EMAIL_ID);
        this.session = getArguments().getString(NPEmailResetPasswordSuccessDialog.KEY_SESSION);

        NPLocalizedStringWrapper stringWrapper = new NPLocalizedStringWrapper(this.applicationContext);
        emailLoginResetPasswordSuccessView.setTitle(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_reset_password_title));
        emailLoginResetPasswordSuccessView.setMainMessage(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_reset_success_msg));
        // String.format puts the email into the localized sub-message template.
        emailLoginResetPasswordSuccessView.setSubMessage(String.format(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_reset_success_sub_msg), this.emailId));
        emailLoginResetPasswordSuccessView.setGoBackButton(stringWrapper.getString(com.callalin.platform.ui.R.string.np_btn_go_back), new NUIClickListener() {

            @Override
            public void onSwallowClick(View v) {
                if(resultListener != null) {
                    // The go-back button ends the flow with 90204, an empty message and a null
                    // bundle. It does not reopen the reset dialog, unlike the back button.
                    resultListener.onComplete(90204, "", null);
                }
                dismiss();
            }
        });
        emailLoginResetPasswordSuccessView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onCloseBtnClick(v);
            }
        });
        emailLoginResetPasswordSuccessView.setOnBackButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackBtnClick(v);
            }
        });

        return emailLoginResetPasswordSuccessView;
    }


    public void onBackBtnClick(View view){
        onBackPressed();
    }
    /**
     * Same cancel report as the reset dialog: 90201 plus the full result JSON under "toyresult",
     * then dismiss whether or not a listener is set.
     */
    public void onCloseBtnClick(View view){
        if(this.resultListener != null) {
            Bundle res = new Bundle();
            NXToyResult toyResult = new NXToyResult(90201, "user cancel","user cancel");
            toyResult.requestTag = NXToyLoginType.LoginTypeEmail.getValue();
            res.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
            this.resultListener.onComplete(toyResult.errorCode, toyResult.errorText, res);
        }
        dismiss();
    }

    /**
     * Back reports nothing to the listener. Instead it shows a new reset dialog with the same
     * email, session and listener, so the caller still gets that dialog's outcome. There is no
     * progress check because this dialog sends no request.
     */
    @Override
    public void onBackPressed() {
        NPEmailResetPasswordDialog dialog = NPEmailResetPasswordDialog.newInstance(this.getActivity(), this.emailId, this.session);
        dialog.setResultListener(this.resultListener);
        dialog.showDialog(this.getActivity(), NPEmailResetPasswordDialog.TAG);

        dismiss();
    }

    public void setResultListener(NPEmailListener resultListener) {
        this.resultListener = resultListener;
    }
}
