/*
 * Runs the password-reset screen for an email account. newInstance packs the email and a session
 * JSON string into the fragment arguments, and createView reads them back. The reset button posts
 * a reset request for that email. On success, moveToSuccessPage opens
 * NPEmailResetPasswordSuccessDialog with the same email, the session re-serialized to JSON and the
 * same listener, then dismisses this dialog. On failure, the server's error text is shown as a
 * toast and the dialog stays open. Close and back report cancel codes only if setResultListener
 * was called before the user acts.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.ui.view.NUIEmailLoginResetPasswordView;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.npaccount.auth.request.NXToyRequestResetPasswordNPAARequest;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NPEmailResetPasswordDialog extends NPDialogBase {
    public static final String TAG = "NPEmailResetPasswordDialog";
    public static final String KEY_SESSION = "session";
    public static final String KEY_EMAIL_ID = "emailId";
    private String emailId;
    private NXToySession session;
    private NPEmailListener resultListener;
    private NPLocalizedStringWrapper stringWrapper;

    /**
     * Use this factory rather than the constructor, because createView reads the email and session
     * only from the arguments bundle set here. The session is a JSON string; setSession replaces a
     * null one with an empty NXToySession.
     */
    public static NPEmailResetPasswordDialog newInstance(Activity activity, String emailId, String session) {
        NPEmailResetPasswordDialog npToyEmailResetPasswordDialog = new NPEmailResetPasswordDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme",getToyDefaultTheme(activity));
        args.putString(KEY_EMAIL_ID, emailId);
        args.putString(KEY_SESSION, session);
        npToyEmailResetPasswordDialog.setArguments(args);

        return npToyEmailResetPasswordDialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        //view InFlate
        NUIEmailLoginResetPasswordView emailLoginResetPasswordView =  (NUIEmailLoginResetPasswordView) inflater.inflate(R.layout.nxp_email_login_reset_passwd_view, container, false);

        // The fields are filled here, when the view is built, and onResetPassword and
        // moveToSuccessPage read them afterwards.
        setSession(getArguments().getString(NPEmailResetPasswordDialog.KEY_SESSION));
        this.emailId = getArguments().getString(NPEmailResetPasswordDialog.KEY_EMAIL_ID);

        this.stringWrapper = new NPLocalizedStringWrapper(this.applicationContext);
        emailLoginResetPasswordView.setTitle(stringWrapper.getString(com.callalin.platform.ui.R.string.np_email_reset_password_title));
        // The button starts disabled and is enabled only when NXStringUtil.isNotNull accepts the
        // passed email, because the request built in onResetPassword uses that email and nothing
        // the user types.
        emailLoginResetPasswordView.setResetPasswordButtonEnabled(false);

        if(NXStringUtil.isNotNull(this.emailId)) {
            emailLoginResetPasswordView.setEmail(this.emailId);
            emailLoginResetPasswordView.setResetPasswordButtonEnabled(true);
        }

        emailLoginResetPasswordView.setResetPasswordButton(this.stringWrapper.getString(com.callalin.platform.ui.R.string.np_btn_reset_password), new NUIClickListener() {

            @Override
            public void onSwallowClick(View v) {
                onResetPassword();
            }
        });
        emailLoginResetPasswordView.setOnCloseButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onCloseBtnClick(v);
            }
        });
        emailLoginResetPasswordView.setOnBackButtonClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackBtnClick(v);
            }
        });

        return emailLoginResetPasswordView;
    }

    public void onBackBtnClick(View view){
        onBackPressed();
    }
    public void onCloseBtnClick(View view){
        if(this.resultListener != null) {
            Bundle res = new Bundle();
            // Close reports 90201 and also puts the full result, tagged with the email login type,
            // as JSON under "toyresult". dismiss runs whether or not a listener is set.
            NXToyResult toyResult = new NXToyResult(90201, "user cancel","user cancel");
            toyResult.requestTag = NXToyLoginType.LoginTypeEmail.getValue();
            res.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
            this.resultListener.onComplete(toyResult.errorCode, toyResult.errorText, res);
        }
        dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress dialog is up, so the screen cannot be left while the
        // reset request is in flight. Otherwise it reports 90204 with a null bundle, unlike close,
        // which always sends a bundle.
        if(this.progressDialog.isShowing()) {
            return;
        }

        if(this.resultListener != null) {
            this.resultListener.onComplete(90204, "user cancel(onClickBackButton)", null);
        }

        super.onBackPressed();
    }

    public void setResultListener(NPEmailListener resultListener) {
        this.resultListener = resultListener;
    }
    /**
     * The progress dialog shown here is dismissed first thing in the callback, before the error
     * code picks between the success page and a toast.
     */
    private void onResetPassword(){
        this.progressDialog.show();

        NXToyRequestResetPasswordNPAARequest request = new NXToyRequestResetPasswordNPAARequest(this.emailId);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                progressDialog.dismiss();
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    moveToSuccessPage(emailId);
                } else {
                    showToastMessage(result.errorText);
                }
            }
        });

    }

    /**
     * The parsed session is turned back into a JSON string because the next dialog's factory takes
     * a string. The listener is handed over so the success dialog reports the rest of the flow,
     * and only then is this dialog dismissed.
     */
    private void moveToSuccessPage(String emailId) {
        String sessionValue = new Gson().toJson(this.session, NXToySession.class);
        NPEmailResetPasswordSuccessDialog dialog = NPEmailResetPasswordSuccessDialog.newInstance(this.getActivity(), emailId, sessionValue);
        dialog.setResultListener(this.resultListener);
        dialog.showDialog(this.getActivity(), NPEmailResetPasswordSuccessDialog.TAG);

        dismiss();
    }
    /**
     * The toast is posted to the UI thread because this runs from the request callback. Nothing is
     * shown when the fragment has no activity.
     */
    private void showToastMessage(final String text) {
        final Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NXToastUtil.show(applicationContext,text, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * A null session string yields an empty NXToySession, so the session field is never null when
     * moveToSuccessPage serializes it.
     */
    private void setSession(String strSession){
        if (NXStringUtil.isNotNull(strSession)) {
            this.session = NXJsonUtil.fromObject(strSession, NXToySession.class);
        } else {
            this.session = new NXToySession();
        }
    }
}
