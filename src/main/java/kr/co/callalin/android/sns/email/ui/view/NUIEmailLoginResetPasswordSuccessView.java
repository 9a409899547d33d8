/*
 * Holds the widgets of the screen shown after a reset request: two message lines and a Go back
 * button that the controller fills with text and a click listener. initView looks up all three
 * widgets after the base view's initView, and the setters rely on those lookups having run.
 */
package kr.co.callalin.android.sns.email.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

/**
 * Screen after a reset request (nxp_email_login_reset_passwd_success_view): two messages and Go
 * back.
 */
public class NUIEmailLoginResetPasswordSuccessView extends NUIEmailBaseView {

    private TextView mainMessageTextView;
    private TextView subMessageTextView;
    private Button goBackButton;

    public NUIEmailLoginResetPasswordSuccessView(Context context) {
        super(context);
    }

    public NUIEmailLoginResetPasswordSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NUIEmailLoginResetPasswordSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        super.initView();
        mainMessageTextView = findViewById(R.id.tvMainMessage);
        // The sub message is shown in the layout's tvDesc view.
        subMessageTextView = findViewById(R.id.tvDesc);
        goBackButton = findViewById(R.id.btGoBack);
    }

    public void setMainMessage(String text) {
        mainMessageTextView.setText(text);
    }

    public void setSubMessage(String text) {
        subMessageTextView.setText(text);
    }

    public void setGoBackButton(String text, NUIClickListener listener) {
        // Label and listener are applied together through the base class's setButton, shared with
        // the other email screens.
        setButton(goBackButton, text, listener);
    }
}
