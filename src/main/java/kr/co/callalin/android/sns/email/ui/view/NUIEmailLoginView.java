/*
 * Drives the email sign-in screen. The address sits in a fixed view, and the controller watches,
 * reads and sets the password field and wires Sign In and Forgot. initView looks up all four
 * widgets after the base view's initView. The password is handed out as the field's live Editable
 * rather than a String.
 */
package kr.co.callalin.android.sns.email.ui.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.mdev.android.view.NXInputEditView;

/** Email sign-in screen (nxp_email_login_view): fixed address, password, Sign In and Forgot. */
public class NUIEmailLoginView extends NUIEmailBaseView {

    private TextView idTextView;
    private EditText passwordEditText;
    private Button loginButton;
    private Button forgotButton;

    public NUIEmailLoginView(Context context) {
        super(context);
    }

    public NUIEmailLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIEmailLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        // The address view has the id etIdInput but is held as a TextView, so only TextView
        // methods are used on it.
        idTextView = findViewById(R.id.etIdInput);
        passwordEditText = findViewById(R.id.etPasswordInput);
        loginButton = findViewById(R.id.btLogin);
        forgotButton = findViewById(R.id.forgot_btn);
    }

    public void setIdText(String id) {
        idTextView.setText(id);
    }

    public void preventEmailIdViewAutofillModification(String emailId) {
        // Hands the address view and the address it should keep to the base class's keepText.
        keepText(idTextView, emailId);
    }

    public void setEditHint(String hint) {
        passwordEditText.setHint(hint);
    }

    public void setPasswordTextChangeListener(NXInputEditView.NPTextChangedListener listener) {
        watch(passwordEditText, listener);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        passwordEditText.setOnEditorActionListener(listener);
    }

    public Editable getPasswordTextEditable() {
        // The returned Editable is the field's own buffer, so edits made through it change what
        // the screen shows.
        return passwordEditText.getText();
    }

    public void setPasswordText(String text) {
        // This view has no separate clear method; setPasswordText("") empties the field.
        passwordEditText.setText(text);
    }

    public void setLoginButtonEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
    }

    public void setLoginButton(String text, NUIClickListener listener) {
        setButton(loginButton, text, listener);
    }

    public void setForgotButton(String text, NUIClickListener listener) {
        setButton(forgotButton, text, listener);
    }
}
