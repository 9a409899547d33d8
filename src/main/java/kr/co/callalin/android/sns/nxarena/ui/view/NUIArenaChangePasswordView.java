/*
 * Runs the password-change screen. initView finds the title, three password inputs, a reset button
 * and a cancel text in the inflated layout. It gives them strings localized for the locale stored
 * in the shared preferences and hides the header back button. Each input's change listener clears
 * that input's error and re-runs disableButtonIfCharSequenceIsZero, so the reset button is enabled
 * only while all three inputs hold text. The host code attaches click listeners and reads the
 * entries through the public methods, then reports validation results back through the
 * set...ErrorMessage methods. When the layout lacks a view, most methods do nothing or return null
 * rather than fail.
 */
package kr.co.callalin.android.sns.nxarena.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;
import com.callalin.platform.ui.base.NUIRelativeLayout;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.NXInputEditView;

public class NUIArenaChangePasswordView extends NUIRelativeLayout {

    /**
     * These are set in initView and stay null if the layout has no matching id. Every method
     * except the three length getters checks for that.
     */
    private NXInputEditView currentPasswordInputEditView;
    private NXInputEditView passwordInputEditView;

    private NXInputEditView confirmPasswordInputEditView;

    /**
     * initView never sets its enabled state, so it keeps the layout's state until a text change or
     * setResetPasswordButtonEnabled changes it.
     */
    private Button resetButton;

    private TextView orCancelTextView;

    public NUIArenaChangePasswordView(Context context) {
        super(context);
    }

    public NUIArenaChangePasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIArenaChangePasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // The locale is read once here and used for every string set below, including the header
        // strings from the platform UI resources.
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();

        // View ids come from com.callalin.npaccount.R. Strings and the shared header buttons
        // (backBtn, closeBtn) come from com.callalin.platform.ui.R.
        TextView titleTextView = (TextView) findViewById(R.id.nexon_arena_change_password_title);
        if (titleTextView != null) {
            titleTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_change_password_title));
        }

        currentPasswordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_change_password_current_password_edit_text);
        if (currentPasswordInputEditView != null) {
            // force ASCII | no fullscreen | action done
            currentPasswordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            currentPasswordInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            currentPasswordInputEditView.setTransformationMethod();
            currentPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_current_password_hint));
            // Any edit removes the stale error shown under this field and re-checks all three
            // fields to decide whether reset can be tapped.
            currentPasswordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    currentPasswordInputEditView.setErrorMessage("");
                    disableButtonIfCharSequenceIsZero();
                }
            });
        }

        passwordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_change_password_password_edit_text);
        if (passwordInputEditView != null) {
            passwordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            passwordInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInputEditView.setTransformationMethod();
            passwordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_new_password_hint));
            passwordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    passwordInputEditView.setErrorMessage("");
                    disableButtonIfCharSequenceIsZero();
                }
            });
        }

        // Each field's listener is attached only when that field was found, so a listener never
        // runs against a null field.
        confirmPasswordInputEditView = (NXInputEditView) findViewById(R.id.nexon_arena_change_password_confirm_password_edit_text);
        if (confirmPasswordInputEditView != null) {
            confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_new_password_hint));
            confirmPasswordInputEditView.setImeOption(EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            confirmPasswordInputEditView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordInputEditView.setTransformationMethod();
            confirmPasswordInputEditView.setHint(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_verify_new_password_confirm_hint));
            confirmPasswordInputEditView.setListener(new NXInputEditView.NPTextChangedListener() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    confirmPasswordInputEditView.setErrorMessage("");
                    disableButtonIfCharSequenceIsZero();
                }
            });
        }

        resetButton = (Button) findViewById(R.id.nexon_arena_change_password_reset);
        if(resetButton!=null) {
            resetButton.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_reset));
        }

        orCancelTextView = (TextView) findViewById(R.id.nexon_arena_change_password_cancel);
        if(orCancelTextView != null) {
            orCancelTextView.setText(NXLocalizedString.getText(getContext(), locale, com.callalin.platform.ui.R.string.npres_auth_arena_cancel));
        }
        ImageButton backBtnView = (ImageButton)findViewById(com.callalin.platform.ui.R.id.backBtn);
        if(backBtnView != null) {
            // GONE takes the back button out of the layout entirely. A listener later attached
            // through setBackButtonListener is still set, but the button cannot be tapped while it
            // stays gone.
            backBtnView.setVisibility(GONE);
        }


    }

    /**
     * The header close button is looked up on each call rather than kept in a field. If it is
     * absent, the listener is dropped without notice.
     */
    public void setCloseButtonListener(NUIClickListener listener){

        ImageButton closeButton = (ImageButton)findViewById(com.callalin.platform.ui.R.id.closeBtn);
        if(closeButton == null){
            return;
        }
        closeButton.setOnClickListener(listener);
    }
    public void setBackButtonListener(NUIClickListener listener){

        ImageButton backButton = (ImageButton)findViewById(com.callalin.platform.ui.R.id.backBtn);
        if(backButton == null){
            return;
        }
        backButton.setOnClickListener(listener);
    }

    /**
     * This replaces any listener set earlier. It is ignored when initView did not find the button.
     */
    public void setResetPasswordButtonListener(NUIClickListener listener){

        if(this.resetButton == null){
            return;
        }
        this.resetButton.setOnClickListener(listener);
    }

    public void setCancelButtonListener(NUIClickListener listener){

        if(this.orCancelTextView == null){
            return;
        }
        this.orCancelTextView.setOnClickListener(listener);
    }

    /**
     * This returns null, not an empty value, when the field is missing, so callers must check for
     * null before reading the entered password.
     */
    public Editable getCurrentPasswordTextEditable(){

        if(this.currentPasswordInputEditView == null){
            return null;
        }
        return this.currentPasswordInputEditView.getTextEditable();
    }

    public Editable getPasswordTextEditable(){

        if(this.passwordInputEditView == null){
            return null;
        }
        return this.passwordInputEditView.getTextEditable();
    }

    public Editable getConfirmPasswordTextViewTextEditable(){

        if(this.confirmPasswordInputEditView == null){
            return null;
        }
        return this.confirmPasswordInputEditView.getTextEditable();
    }

    /**
     * The change listeners pass an empty string to clear the message, so an empty argument here
     * also hides any shown error.
     */
    public void setCurrentPasswordErrorMessage(String errorMessage){

        if(this.currentPasswordInputEditView == null){
            return;
        }
        this.currentPasswordInputEditView.setErrorMessage(errorMessage);
    }

    public void setConfirmPasswordErrorMessage(String errorMessage){

        if(this.confirmPasswordInputEditView == null){
            return;
        }
        this.confirmPasswordInputEditView.setErrorMessage(errorMessage);
    }

    public void setPasswordErrorMessage(String errorMessage){

        if(this.passwordInputEditView == null){
            return;
        }
        this.passwordInputEditView.setErrorMessage(errorMessage);
    }

    public void clearCurrentPasswordText(){

        if(this.currentPasswordInputEditView == null){
            return;
        }
        this.currentPasswordInputEditView.setText("");
    }

    public void clearPasswordText(){

        if(this.passwordInputEditView == null){
            return;
        }
        this.passwordInputEditView.setText("");
    }

    public void clearConfirmPasswordText(){

        if(this.confirmPasswordInputEditView == null){
            return;
        }
        this.confirmPasswordInputEditView.setText("");
    }

    /**
     * The value set here holds only until the next edit in any of the three fields. That edit
     * recomputes the state from the text lengths and may override it.
     */
    public void setResetPasswordButtonEnabled(boolean isEnabled){

        if(this.resetButton == null){
            return;
        }
        this.resetButton.setEnabled(isEnabled);
    }

    /**
     * There is no null guard here or in the two getters below. The field must have been found in
     * initView, otherwise the call throws NullPointerException.
     */
    public int getCurrentPasswordLength(){

        return this.currentPasswordInputEditView.getTextLength();
    }

    public int getPasswordLength(){

        return this.passwordInputEditView.getTextLength();
    }

    public int getConfirmPasswordLength(){

        return this.confirmPasswordInputEditView.getTextLength();
    }

    /**
     * The button is enabled only when all three fields exist and each holds at least one
     * character. For example, lengths 3, 1, 0 disable it and lengths 3, 1, 1 enable it. A missing
     * field keeps it disabled, and a missing button makes this do nothing.
     */
    private void disableButtonIfCharSequenceIsZero() {

        if (this.resetButton == null) {
            return;
        }

        // Each field is checked for null first, so getTextLength below is called only on fields
        // that exist.
        if (this.currentPasswordInputEditView != null && this.passwordInputEditView!= null && this.confirmPasswordInputEditView != null) {
            if (currentPasswordInputEditView.getTextLength() > 0 && passwordInputEditView.getTextLength() > 0 && confirmPasswordInputEditView.getTextLength() > 0) {
                this.resetButton.setEnabled(true);
            } else {
                this.resetButton.setEnabled(false);
            }
        } else {
            this.resetButton.setEnabled(false);
        }
    }
}
