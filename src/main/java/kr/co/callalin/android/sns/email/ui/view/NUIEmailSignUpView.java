/*
 * Drives the email sign-up screen: a fixed address view, a description line, the new password
 * field that the controller watches and reads, a terms line used as a link, and the Sign Up
 * button. initView looks up all five widgets after the base view's initView, and every setter and
 * getter needs that to have run. Unlike the sign-in view, this one returns the password as a
 * String copy.
 */
package kr.co.callalin.android.sns.email.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.mdev.android.view.NXInputEditView;

/**
 * Email sign-up screen (nxp_email_signup_view): fixed address, new password, the terms link and
 * Sign Up.
 */
public class NUIEmailSignUpView extends NUIEmailBaseView {

    private TextView idTextView;
    private TextView descriptionTextView;
    private EditText passwordEditText;
    private TextView termsTextView;
    private Button signUpButton;

    public NUIEmailSignUpView(Context context) {
        super(context);
    }

    public NUIEmailSignUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIEmailSignUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        // The address view shares the etIdInput id with the sign-in screen and is used only as a
        // TextView.
        idTextView = findViewById(R.id.etIdInput);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        passwordEditText = findViewById(R.id.etPasswordInput);
        termsTextView = findViewById(R.id.tvTermsPolicy);
        signUpButton = findViewById(R.id.btSignUp);
    }

    public void setDescriptionText(String text) {
        descriptionTextView.setText(text);
    }

    public void setIdText(String id) {
        idTextView.setText(id);
    }

    public void preventEmailIdViewAutofillModification(String emailId) {
        // Passes the address view and the address it should keep to the base class's keepText, as
        // the sign-in view does.
        keepText(idTextView, emailId);
    }

    public void setEditHint(String hint) {
        passwordEditText.setHint(hint);
    }

    public void setEditListener(NXInputEditView.NPTextChangedListener listener) {
        watch(passwordEditText, listener);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        passwordEditText.setOnEditorActionListener(listener);
    }

    public String getPasswordText() {
        // toString copies the text, so later edits to the field leave the returned String
        // unchanged.
        return passwordEditText.getText().toString();
    }

    public void setSignUpButtonEnabled(boolean enabled) {
        signUpButton.setEnabled(enabled);
    }

    public void setSignUpButton(String text, NUIClickListener listener) {
        setButton(signUpButton, text, listener);
    }

    public void setTermsPolicyTextView(String text, NUIClickListener listener) {
        // The terms line is a plain TextView, not a button, so it does not go through setButton;
        // setting the click listener also makes the whole line clickable.
        termsTextView.setText(text);
        termsTextView.setOnClickListener(listener);
    }
}
