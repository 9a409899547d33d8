/*
 * Fills a conflict alert with three message lines, a show-code button, and positive and negative
 * alert buttons, all looked up by id in initView. Message and button texts come from
 * NXToyLocaleManager, and callers can override them through the text setters. Each setter only
 * logs while its target view is still null. Clicks from the three buttons go through one
 * NUIClickListener, which maps the view id to the matching Runnable stored by the click setters.
 * updateLayoutParams re-applies heights and margins from dimension resources and skips any view
 * not yet found.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NXPPlayNowCodeAlertContentView extends NXPConstraintLayout {

    private TextView conflictMessageOneTextView;
    private TextView conflictMessageTwoTextView;
    private TextView conflictMessageThreeTextView;

    private Button showPlayNowCodeButton;
    /**
     * Click callbacks are optional and are read at click time, so they may be set before or after
     * initView. When a callback is null, the click does nothing.
     */
    private Runnable showPlayNowCodeButtonClickRunnable;

    private Button negativeButton;
    private Runnable negativeButtonClickRunnable;

    private Button positiveButton;
    private Runnable positiveButtonClickRunnable;

    private LinearLayout alertButtonLayout;

    /**
     * Fetched in every constructor so that initView can read localized strings no matter which
     * constructor built the view.
     */
    private final NXToyLocaleManager localeManager;

    public NXPPlayNowCodeAlertContentView(Context context) {
        super(context);
        localeManager = NXToyLocaleManager.getInstance(context);
    }

    public NXPPlayNowCodeAlertContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        localeManager = NXToyLocaleManager.getInstance(context);
    }

    public NXPPlayNowCodeAlertContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        localeManager = NXToyLocaleManager.getInstance(context);
    }

    @Override
    protected void initView() {
        // Each text view is looked up before its setter runs, because the setters return early
        // while the view field is null.
        conflictMessageOneTextView = findViewById(R.id.play_now_change_conflict_message_one);
        setLine1Text(localeManager.getString(com.callalin.platform.ui.R.string.npres_playnow_account_link_conflict_message_line_1));
        conflictMessageTwoTextView = findViewById(R.id.play_now_change_conflict_message_two);
        setLine2Text(localeManager.getString(com.callalin.platform.ui.R.string.npres_playnow_account_link_conflict_message_line_2));
        conflictMessageThreeTextView = findViewById(R.id.play_now_change_conflict_message_three);
        setLine3Text(localeManager.getString(com.callalin.platform.ui.R.string.npres_playnow_account_link_conflict_message_line_3));
        showPlayNowCodeButton = findViewById(R.id.play_now_alert_show_play_now_code_button);
        // All three buttons share onSwallowClickListener, which tells them apart by view id.
        showPlayNowCodeButton.setOnClickListener(onSwallowClickListener);
        setShowPlayNowCodeButtonText(localeManager.getString(com.callalin.platform.ui.R.string.npres_playnow_account_link_conflict_check_code_button));
        negativeButton = findViewById(com.callalin.platform.ui.R.id.alert_btn_negative);
        negativeButton.setOnClickListener(onSwallowClickListener);
        positiveButton = findViewById(com.callalin.platform.ui.R.id.alert_btn_positive);
        positiveButton.setOnClickListener(onSwallowClickListener);
        alertButtonLayout = findViewById(R.id.alert_button_layout);
    }

    /**
     * Sizes come from dimension resources resolved against the current configuration, so calling
     * this after a configuration change applies the values that match it.
     */
    public void updateLayoutParams(int orientation) {
        ToyLog.dd(getClass().getSimpleName() + " : updateLayoutParams(orientation: " + orientation + ")");

        // Each block is guarded because initView may not have run yet. The cast assumes the view's
        // parent is a ConstraintLayout and throws ClassCastException otherwise.
        if (conflictMessageOneTextView != null) {
            ConstraintLayout.LayoutParams conflictMessageOneTextViewParams = (ConstraintLayout.LayoutParams) conflictMessageOneTextView.getLayoutParams();
            conflictMessageOneTextViewParams.matchConstraintMinHeight = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_header_min_height);
            // Setting the params back makes the view request a new layout; editing the object
            // alone does not.
            conflictMessageOneTextView.setLayoutParams(conflictMessageOneTextViewParams);
        }

        if (conflictMessageTwoTextView != null) {
            ConstraintLayout.LayoutParams conflictMessageTwoTextViewParams = (ConstraintLayout.LayoutParams) conflictMessageTwoTextView.getLayoutParams();
            conflictMessageTwoTextViewParams.matchConstraintMinHeight = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_message_min_height);
            // Line two gets the header margin as its top gap, while line three uses the message
            // margin.
            conflictMessageTwoTextViewParams.topMargin = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_header_margin);
            conflictMessageTwoTextView.setLayoutParams(conflictMessageTwoTextViewParams);
        }

        if (conflictMessageThreeTextView != null) {
            ConstraintLayout.LayoutParams conflictMessageThreeTextViewParams = (ConstraintLayout.LayoutParams) conflictMessageThreeTextView.getLayoutParams();
            conflictMessageThreeTextViewParams.matchConstraintMinHeight = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_message_min_height);
            conflictMessageThreeTextViewParams.topMargin = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_message_margin);
            conflictMessageThreeTextView.setLayoutParams(conflictMessageThreeTextViewParams);
        }

        if (showPlayNowCodeButton != null) {
            ConstraintLayout.LayoutParams showPlayNowCodeButtonParams = (ConstraintLayout.LayoutParams) showPlayNowCodeButton.getLayoutParams();
            showPlayNowCodeButtonParams.topMargin = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_check_button_margin);
            showPlayNowCodeButton.setLayoutParams(showPlayNowCodeButtonParams);
        }

        if (alertButtonLayout != null) {
            ConstraintLayout.LayoutParams alertButtonLayoutParams = (ConstraintLayout.LayoutParams) alertButtonLayout.getLayoutParams();
            alertButtonLayoutParams.topMargin = getResources().getDimensionPixelSize(com.callalin.platform.ui.R.dimen.play_now_conflict_alert_dialog_contents_alert_button_margin);
            alertButtonLayout.setLayoutParams(alertButtonLayoutParams);
        }
    }

    /**
     * Text that NXStringUtil.isNotNull rejects leaves the current text in place, such as the
     * localized default set in initView.
     */
    public void setLine1Text(String text) {
        if (conflictMessageOneTextView == null) {
            ToyLog.d("line1TextView is null");
            return;
        }

        if (NXStringUtil.isNotNull(text)) {
            conflictMessageOneTextView.setText(text);
        }
    }

    public void setLine2Text(String text) {
        if (conflictMessageTwoTextView == null) {
            ToyLog.d("line2TextView is null");
            return;
        }

        if (NXStringUtil.isNotNull(text)) {
            conflictMessageTwoTextView.setText(text);
        }
    }

    public void setLine3Text(String text) {
        if (conflictMessageThreeTextView == null) {
            ToyLog.d("line3TextView is null");
            return;
        }

        if (NXStringUtil.isNotNull(text)) {
            conflictMessageThreeTextView.setText(text);
        }
    }

    /**
     * Follows the same rule as the line setters: it only logs before initView, and rejected input
     * keeps the current text.
     */
    public void setShowPlayNowCodeButtonText(String text) {
        if (showPlayNowCodeButton == null) {
            ToyLog.d("positiveButton is null");
            return;
        }

        if (NXStringUtil.isNotNull(text)) {
            showPlayNowCodeButton.setText(text);
        }
    }

    /**
     * Stores the callback only. The listener attached in initView reads it when a click arrives.
     */
    public void setShowPlayNowCodeButtonClickListener(Runnable runnable) {
        showPlayNowCodeButtonClickRunnable = runnable;
    }

    private void dispatchShowPlayNowCodeButtonClick() {
        if (showPlayNowCodeButtonClickRunnable != null) {
            showPlayNowCodeButtonClickRunnable.run();
        }
    }

    public void setNegativeButtonText(String text) {
        if (negativeButton == null) {
            ToyLog.d("negativeButton is null");
            return;
        }

        // Unlike the positive setter, this also forces the negative button visible, so giving it
        // text is what shows it if it was hidden.
        if (NXStringUtil.isNotNull(text)) {
            negativeButton.setText(text);
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    public void setNegativeButtonClickListener(Runnable runnable) {
        negativeButtonClickRunnable = runnable;
    }

    private void dispatchNegativeButtonClick() {
        if (negativeButtonClickRunnable != null) {
            negativeButtonClickRunnable.run();
        }
    }

    public void setPositiveButtonText(String text) {
        if (positiveButton == null) {
            ToyLog.d("positiveButton is null");
            return;
        }

        // Only the text changes here; the positive button's visibility stays as the layout sets
        // it.
        if (NXStringUtil.isNotNull(text)) {
            positiveButton.setText(text);
        }
    }

    public void setPositiveButtonClickListener(Runnable runnable) {
        positiveButtonClickRunnable = runnable;
    }

    private void dispatchPositiveButtonClick() {
        if (positiveButtonClickRunnable != null) {
            positiveButtonClickRunnable.run();
        }
    }

    /**
     * One instance serves all three buttons, and ids it does not match are ignored.
     */
    private final NUIClickListener onSwallowClickListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(View v) {
            // The show-code id comes from this module's R, while the alert buttons use the
            // platform UI R, matching the ids used when the views were looked up.
            int id = v.getId();
            if (id == R.id.play_now_alert_show_play_now_code_button) {
                dispatchShowPlayNowCodeButtonClick();
            } else if (id == com.callalin.platform.ui.R.id.alert_btn_positive) {
                dispatchPositiveButtonClick();
            } else if (id == com.callalin.platform.ui.R.id.alert_btn_negative) {
                dispatchNegativeButtonClick();
            }
        }
    };
}
