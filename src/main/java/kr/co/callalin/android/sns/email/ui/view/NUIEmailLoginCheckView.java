/*
 * Wraps the first email screen's address field and Continue button so a controller can fill the
 * field, hear its edits and editor actions, read the address back and wire the button. initView
 * looks both widgets up after the base view's own initView, and every other method reads those
 * fields, so they work only once initView has run.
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

/** First email screen (nxp_email_login_check_view): the address field and Continue. */
public class NUIEmailLoginCheckView extends NUIEmailBaseView {

    private EditText emailEditText;
    private Button continueButton;

    public NUIEmailLoginCheckView(Context context) {
        super(context);
    }

    public NUIEmailLoginCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIEmailLoginCheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        // findViewById returns null when the inflated layout lacks an id, and the setters below
        // would then throw NullPointerException.
        emailEditText = findViewById(R.id.etEmailInput);
        continueButton = findViewById(R.id.btContinue);
    }

    public void setEditListener(NXInputEditView.NPTextChangedListener listener) {
        // Text changes of the address field go to the listener through the base class's watch
        // helper, the same route the sign-in and sign-up views use for their password fields.
        watch(emailEditText, listener);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        emailEditText.setOnEditorActionListener(listener);
    }

    public void setEditHint(String hint) {
        emailEditText.setHint(hint);
    }

    public void setIdText(String id) {
        emailEditText.setText(id);
    }

    /** The entered address (the field's text). */
    public String getEmailText() {
        // The raw text is returned with no trimming, so spaces around the address reach the
        // caller.
        return emailEditText.getText().toString();
    }

    public void setContinueButtonEnabled(boolean enabled) {
        continueButton.setEnabled(enabled);
    }

    public void setContinueButton(String text, NUIClickListener listener) {
        setButton(continueButton, text, listener);
    }
}
