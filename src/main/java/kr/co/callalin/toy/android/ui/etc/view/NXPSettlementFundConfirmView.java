/*
 * A deprecated two-choice confirmation panel with a title, a description, yes and no buttons, and
 * close and back buttons. initView stores each view found by id, and the setters then write text
 * or attach the caller's click listeners. Each setter checks its view for null, so a setter does
 * nothing when the layout lacks that id or when it runs before initView.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.platform.ui.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * @deprecated
 */
@Deprecated
public class NXPSettlementFundConfirmView extends NXPLinearLayout {
    private TextView titleTextView;
    private TextView descriptionTextView;

    private ImageButton backButton, closeButton;
    private Button yesButton, noButton;

    public NXPSettlementFundConfirmView(Context context) {
        super(context);
    }
    public NXPSettlementFundConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NXPSettlementFundConfirmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        // Title, close and back ids come from the shared platform UI resources, while the
        // description and yes/no ids come from the npaccount resources. A layout for this view
        // must supply both sets.
        titleTextView = findViewById(R.id.title);
        closeButton = findViewById(R.id.closeBtn);
        backButton = findViewById(R.id.backBtn);
        descriptionTextView = findViewById(com.callalin.npaccount.R.id.tvDesc);
        yesButton = findViewById(com.callalin.npaccount.R.id.btnYes);
        noButton = findViewById(com.callalin.npaccount.R.id.btnNo);

    }

    public void setOnCloseButtonClickListener(final OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * Unlike the other panels in this package, this one does not hide its back button, so a
     * listener set here can be reached by the user.
     */
    public void setOnBackButtonClickListener(final OnClickListener listener) {
        if (backButton != null) {
            backButton.setOnClickListener(listener);
        }
    }


    /**
     * The label and the listener are set together, and each call replaces the previous listener.
     */
    public void setYesButton(final String text, final OnClickListener listener) {
        if (yesButton != null) {
            yesButton.setText(text);
            yesButton.setOnClickListener(listener);
        }
    }

    public void setNoButton(final String text, final OnClickListener listener) {
        if (noButton != null) {
            noButton.setText(text);
            noButton.setOnClickListener(listener);
        }
    }

    public void setTitle(final String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void setDescriptionText(final String description) {
        if (descriptionTextView != null) {
            descriptionTextView.setText(description);
        }
    }

}
