/*
 * A deprecated form panel with a title, a description, a birthday field and a confirm button, and
 * its back button is hidden. initView stores the views found by id. Clicks on the birthday field
 * go to a listener supplied by the caller, and its text is written only through setBirthDay. The
 * confirm button's label, listener and enabled state are set separately, so a caller can keep it
 * disabled until a birthday is filled in. Every setter does nothing when its view was not found.
 */
package kr.co.callalin.toy.android.ui.etc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callalin.platform.ui.R;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;

/**
 * @deprecated
 */
@Deprecated
public class NXPSettlementFundView extends NXPLinearLayout {
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView birthDayText;
    private ImageButton closeButton;
    private Button confirmButton;

    public NXPSettlementFundView(Context context) {
        super(context);
    }
    public NXPSettlementFundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public NXPSettlementFundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initView() {
        titleTextView = findViewById(R.id.title);
        closeButton = findViewById(R.id.closeBtn);
        // The back button is only hidden and is not kept in a field, so this view offers no back
        // listener.
        View backBtn = findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setVisibility(INVISIBLE);
        }
        descriptionTextView = findViewById(com.callalin.npaccount.R.id.tvDesc);
        // The birthday field is held as a TextView because only setText and a click listener are
        // used on it.
        birthDayText = findViewById(com.callalin.npaccount.R.id.etBirthDay);
        confirmButton = findViewById(com.callalin.npaccount.R.id.btnConfirm);
    }


    public void setOnCloseButtonClickListener(final OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    public void setConfirmButton(final String text, final OnClickListener listener) {
        if (confirmButton != null) {
            confirmButton.setText(text);
            confirmButton.setOnClickListener(listener);
        }
    }

    /**
     * Enabling or disabling does not touch the label or listener set by setConfirmButton, and the
     * two calls can come in any order.
     */
    public void setConfirmButtonEnabled(final boolean isEnabled) {
        if (confirmButton != null) {
            confirmButton.setEnabled(isEnabled);
        }
    }

    /**
     * The listener receives clicks on the birthday field, and the value chosen there must be
     * written back with setBirthDay.
     */
    public void setOnBirthDayEditTextClickListener(final OnClickListener listener) {
        if (birthDayText != null) {
            birthDayText.setOnClickListener(listener);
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

    public void setBirthDay(final String birthDay) {
        if (birthDayText != null) {
            birthDayText.setText(birthDay);
        }
    }

}
