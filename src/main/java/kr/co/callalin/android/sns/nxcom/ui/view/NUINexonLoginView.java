/*
 * Drives the NXCom sign-in layout after inflation: onFinishInflate finds the id and password
 * fields and the error line, and masks the password. The buttons are not held in fields. Each
 * setter finds its button by id when called, and the private setButton sets label and listener
 * together. Text changes of the two fields reach listeners through NXInputEditView.setListener,
 * which keeps one listener per field.
 */
package kr.co.callalin.android.sns.nxcom.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.platform.ui.R;

import kr.co.callalin.mdev.android.view.NXInputEditView;

/**
 * The NXCom sign-in screen (layout nxp_nexon_login_view): id and password fields, an error line,
 * the sign-in, sign-up, find-id / find-password and close buttons.
 */
public class NUINexonLoginView extends LinearLayout {

    private NXInputEditView idEditView;
    private NXInputEditView passwordEditView;
    private TextView errorTextView;

    public NUINexonLoginView(Context context, AttributeSet attrs) {
        // The fields are filled only in onFinishInflate, which runs after inflation from XML;
        // until then every method here would throw NullPointerException.
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        idEditView = findViewById(R.id.etIdInput);
        passwordEditView = findViewById(R.id.etPasswordInput);
        // setInputType can reset the field's transformation method, so the password mask is
        // applied after it.
        passwordEditView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditView.setTransformationMethod();
        errorTextView = findViewById(R.id.errorTextView);
    }

    public void setIdEditHint(String hint) {
        idEditView.setHint(hint);
    }

    public void setIdTextChangeListener(NXInputEditView.NPTextChangedListener listener) {
        idEditView.setListener(listener);
    }

    public void setPasswordEditHint(String hint) {
        passwordEditView.setHint(hint);
    }

    public void setPasswordTextChangeListener(NXInputEditView.NPTextChangedListener listener) {
        passwordEditView.setListener(listener);
    }

    public void setIdText(String id) {
        idEditView.setText(id);
    }

    public String getIdText() {
        // Both getters return String copies; getPasswordTextEditable hands out the live buffer
        // instead.
        return idEditView.getText();
    }

    public String getPasswordText() {
        return passwordEditView.getText();
    }

    public Editable getPasswordTextEditable() {
        return passwordEditView.getTextEditable();
    }

    public void clearPasswordText() {
        // clearText sets empty text, which also fires the password field's text-change listener.
        passwordEditView.clearText();
    }

    /** An empty message hides the error line. */
    public void setErrorMessage(String message) {
        errorTextView.setText(message);
        // Null counts as empty: null or "" hides the line with GONE so it takes no space, and any
        // other text shows it.
        errorTextView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setLoginButton(String text, OnClickListener listener) {
        setButton(R.id.nplogin_login_btn, text, listener);
    }

    public void setLoginButtonEnabled(boolean enabled) {
        // The button is looked up again on each call; a layout without this id makes the call
        // throw NullPointerException.
        findViewById(R.id.nplogin_login_btn).setEnabled(enabled);
    }

    public void setSignUpButton(String text, OnClickListener listener) {
        setButton(R.id.nplogin_join_btn, text, listener);
    }

    public void setSignUpVisibility(int visibility) {
        // Takes a View visibility constant, for example View.GONE to hide sign-up.
        findViewById(R.id.nplogin_join_btn).setVisibility(visibility);
    }

    public void setSearchIdButton(String text, OnClickListener listener) {
        setButton(R.id.nplogin_searchid_btn, text, listener);
    }

    public void setSearchPwButton(String text, OnClickListener listener) {
        setButton(R.id.nplogin_searchpw_btn, text, listener);
    }

    public void setOnCloseButtonClickListener(OnClickListener listener) {
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }

    public void hideKeyboard() {
        // Both fields are asked because either may hold focus; each request uses its own field's
        // window token.
        idEditView.hideSoftKeyBoard();
        passwordEditView.hideSoftKeyBoard();
    }

    private void setButton(int id, String text, OnClickListener listener) {
        // A layout without the given id leaves button null, and the next line throws.
        Button button = findViewById(id);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
