/*
 * Shows the address whose password is to be reset next to a Reset button that the controller can
 * label, wire, enable and disable. The widgets are looked up in initView after the base view's
 * initView, and every setter depends on that having run.
 */
package kr.co.callalin.android.sns.email.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

/** Password reset screen (nxp_email_login_reset_passwd_view): the address and Reset. */
public class NUIEmailLoginResetPasswordView extends NUIEmailBaseView {

    private TextView emailTextView;
    private Button resetButton;

    public NUIEmailLoginResetPasswordView(Context context) {
        super(context);
    }

    public NUIEmailLoginResetPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIEmailLoginResetPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        // The address is a TextView here, so the user cannot edit it on this screen; setEmail is
        // the only way it changes.
        emailTextView = findViewById(R.id.tvEmail);
        resetButton = findViewById(R.id.btResetPasswd);
    }

    public void setEmail(String email) {
        emailTextView.setText(email);
    }

    public void setResetPasswordButtonEnabled(boolean enabled) {
        // A disabled button keeps its listener, but taps do not reach it.
        resetButton.setEnabled(enabled);
    }

    public void setResetPasswordButton(String text, NUIClickListener listener) {
        setButton(resetButton, text, listener);
    }
}
