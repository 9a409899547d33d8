/*
 * Runs the sign-in screen, which has an id (email) input and a password input. initView makes the
 * header back button invisible and sets the keyboard, masking and autofill hints for both inputs.
 * It also puts localized labels on the login button and on the forgot-password and create-account
 * links. Each input's change listener clears that input's error and recomputes whether login is
 * enabled, which it is only while both inputs hold text. The host code attaches click listeners,
 * reads the id as a String and the password as an Editable, and pushes error messages or cleared
 * text back in.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.base.NUIRelativeLayout;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXInputEditView;

public class NUIArenaLoginView extends NUIRelativeLayout {

    /**
     * These are set in initView and stay null when the layout lacks the id. Every method except
     * hideKeyboard checks for that.
     */
    private NXInputEditView idInputEditView;
    private NXInputEditView passwordInputEditView;

    private Button loginButton;
    private TextView forgotPasswordButtonTextView;
    private TextView createAccountButtonTextView;

    public NUIArenaLoginView(Context context) {
        super(context);
    }

    public NUIArenaLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIArenaLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {

        String locale = NXToyCommonPreferenceController.getInstance().getLocale();

        // INVISIBLE, unlike GONE, keeps the back button's space in the header layout while hiding
        // it.
        View v= findViewById(R.id.backBtn);
        if(v!=null) v.setVisibility(View.INVISIBLE);

        idInputEditView = (NXInputEditView) findViewById(com.callalin.npaccount.R.id.nexon_arena_login_id_input_edit_view);
        if(idInputEditView!=null) {

            // force ASCII | no fullscreen | action next
            idInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            idInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // This gives the id field focus first. Its ACTION_NEXT key then moves input on to the
            // next focusable field.
            idInputEditView.setFocus();
            idInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_email_hint));
            
            // The autofill hint and importance APIs exist only from API 26, so older devices skip
            // this block and get no autofill hints from here.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                idInputEditView.setAutofillHints("username");
                idInputEditView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            }

            // Editing the id clears its error and re-checks both fields to decide whether login
            // can be tapped.
            idInputEditView.setListener((s, start, before, count) -> {
                setIdErrorMessage("");
                disableButtonIfCharSequenceIsZero();
            });
        }

        passwordInputEditView = (NXInputEditView) findViewById(com.callalin.npaccount.R.id.nexon_arena_login_password_input_edit_view);
        if(passwordInputEditView!=null) {

            // force ASCII | no fullscreen | action done
            passwordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            passwordInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInputEditView.setTransformationMethod();
            passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_password_hint));
            
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                passwordInputEditView.setAutofillHints("password");
                passwordInputEditView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            }
            
            // Editing the password clears its own error and runs the same two-field check as the
            // id field.
            passwordInputEditView.setListener((s, start, before, count) -> {
                setPasswordErrorMessage("");
                disableButtonIfCharSequenceIsZero();
            });
        }

        forgotPasswordButtonTextView = (TextView) findViewById(com.callalin.npaccount.R.id.nexon_arena_login_reset_password_button);
        if(forgotPasswordButtonTextView!=null) {
            forgotPasswordButtonTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_forgot_password));
        }
        createAccountButtonTextView = (TextView) findViewById(com.callalin.npaccount.R.id.nexon_arena_login_create_account_button);
        if(createAccountButtonTextView!=null) {
            createAccountButtonTextView.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_create_account));
        }
        loginButton = (Button) findViewById(com.callalin.npaccount.R.id.nexon_arena_login_button);
        if(loginButton!=null) {
            loginButton.setText(NXLocalizedString.getText(getContext(), locale, R.string.npres_auth_arena_login));
        }
    }

    /**
     * This returns an empty string rather than null when the field is missing.
     * getPasswordTextEditable returns null in the same case.
     */
    public String getIdText(){

        if(this.idInputEditView == null){
            return "";
        }
        return this.idInputEditView.getText();
    }

    public void setIdText(String id){

        if(this.idInputEditView == null){
            return;
        }
        this.idInputEditView.setText(id);
    }

    public void setIdErrorMessage(String errorMessage){

        if(this.idInputEditView == null){
            return;
        }
        this.idInputEditView.setErrorMessage(errorMessage);
    }

    /**
     * There is no null guard here: both inputs must have been found in initView, or this throws
     * NullPointerException.
     */
    public void hideKeyboard(){
        this.idInputEditView.hideSoftKeyBoard();
        this.passwordInputEditView.hideSoftKeyBoard();
    }

    public Editable getPasswordTextEditable(){

        if(this.passwordInputEditView == null){
            return null;
        }
        return this.passwordInputEditView.getTextEditable();
    }

    public void setPasswordErrorMessage(String errorMessage){

        if(this.passwordInputEditView == null){
            return;
        }
        this.passwordInputEditView.setErrorMessage(errorMessage);
    }

    /**
     * This empties the field through clearText, and any shown password error is left for the
     * caller to clear.
     */
    public void clearPasswordText(){

        if(this.passwordInputEditView == null){
            return;
        }
        this.passwordInputEditView.clearText();
    }

    /**
     * The value set here holds only until the next edit in either field recomputes it from the
     * text lengths.
     */
    public void setLoginButtonEnabled(boolean isEnabled){

        if(this.loginButton == null){
            return;
        }
        this.loginButton.setEnabled(isEnabled);
    }

    public void setLoginButtonListener(NUIClickListener loginButtonListener){

        if(this.loginButton == null){
            return;
        }
        this.loginButton.setOnClickListener(loginButtonListener);
    }

    public void setCreateAccountButtonListener(NUIClickListener createAccountButtonListener){

        if(this.createAccountButtonTextView == null){
            return;
        }
        this.createAccountButtonTextView.setOnClickListener(createAccountButtonListener);
    }

    public void setForgotPasswordButtonListener(NUIClickListener forgotPasswordButtonListener){

        if(this.forgotPasswordButtonTextView == null){
            return;
        }
        this.forgotPasswordButtonTextView.setOnClickListener(forgotPasswordButtonListener);
    }

    /**
     * Although initView makes the back button invisible, this still attaches the listener and does
     * not make the button visible again.
     */
    public void setBackButtonListener(NUIClickListener backButtonListener){

        ImageButton headerBackButton = (ImageButton)findViewById(R.id.backBtn);
        if(headerBackButton == null){
            return;
        }
        headerBackButton.setOnClickListener(backButtonListener);
    }


    /**
     * The close button is looked up on each call, and the listener is dropped when the header has
     * no close button.
     */
    public void setCloseButtonListener(NUIClickListener closeButtonListener){

        ImageButton headerCloseButton = (ImageButton)findViewById(R.id.closeBtn);
        if(headerCloseButton == null){
            return;
        }
        headerCloseButton.setOnClickListener(closeButtonListener);
    }


    /**
     * The button is enabled only when both fields exist and each is non-empty. For example, an id
     * of length 5 with a password of length 0 disables it, and lengths 5 and 1 enable it. A
     * missing field keeps it disabled, and a missing button makes this do nothing.
     */
    private void disableButtonIfCharSequenceIsZero() {

        if (this.loginButton == null) {
            return;
        }

        if (idInputEditView != null && passwordInputEditView != null) {
            if (idInputEditView.getTextLength() > 0 && passwordInputEditView.getTextLength() > 0) {
                this.loginButton.setEnabled(true);
            } else {
                this.loginButton.setEnabled(false);
            }
        } else {
            this.loginButton.setEnabled(false);
        }
    }
}
