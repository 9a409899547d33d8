/*
 * Builds the membership buttons at runtime from a fixed table of login type to button view id,
 * keeping and ordering only those the caller lists. updateMembershipUI then lays out whichever
 * buttons remain. Each button's tag carries its login type, and the shared listener receives that
 * tag when the button is tapped.
 */
package com.callalin.platform.ui.auth.loginselector.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.platform.ui.R;
import com.callalin.platform.ui.base.NUIClickListener;

import java.util.List;

/**
 * The membership select screen (layout nui_login_select_view_light): title, guide text, one button
 * per membership of the list, each tagged with its login type as a decimal string, a close and a
 * login history button.
 */
public class NUILoginSelectView extends LinearLayout {

    /** Hears a membership button: its tag, the login type. */
    public interface NUILoginButtonClickListener {
        /**
         * The tag is the login type's decimal string, as set in setMembershipList. Parse it back
         * to an int to compare it with the login type values.
         */
        void onClick(String tag);
    }

    /**
     * Each row pairs a login type with the id of its button in the inflated layout. Row order only
     * drives the lookup; on-screen order follows the caller's list.
     */
    private static final int[][] MEMBERSHIP_BUTTONS = {
            {NXToyLoginType.LoginTypeNXCom.getValue(), R.id.login_nxcom_btn},
            {NXToyLoginType.LoginTypeFaceBook.getValue(), R.id.login_facebook_btn},
            {NXToyLoginType.LoginTypeGoogle.getValue(), R.id.login_google_btn},
            {NXToyLoginType.LoginTypeNaver.getValue(), R.id.login_naver_btn},
            {NXToyLoginType.LoginTypeApple.getValue(), R.id.login_apple_btn},
    };

    /**
     * Read at tap time, so it may be set before or after setMembershipList; while it is null, taps
     * are dropped.
     */
    private NUILoginButtonClickListener loginButtonClickListener;

    public NUILoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.login_title)).setText(title);
    }

    public void setDescriptionText(String description) {
        ((TextView) findViewById(R.id.desc_text)).setText(description);
    }

    /** Shows the buttons of the listed login types, in the list's order, and leaves the others out. */
    public void setMembershipList(List<Integer> membershipList) {
        // Every button view is fetched before removeAllViews, because once detached they can no
        // longer be found by id. A type whose button is absent from the layout stays null and is
        // skipped.
        LinearLayout buttonList = findViewById(R.id.tvButtonListLayout);
        View[] buttons = new View[MEMBERSHIP_BUTTONS.length];
        for (int i = 0; i < MEMBERSHIP_BUTTONS.length; i++) {
            buttons[i] = buttonList.findViewById(MEMBERSHIP_BUTTONS[i][1]);
        }
        buttonList.removeAllViews();
        // An empty list leaves the container empty. Types with no table row are ignored. Each type
        // must appear once: adding the same view a second time is rejected by ViewGroup with
        // IllegalStateException.
        for (Integer loginType : membershipList) {
            for (int i = 0; i < MEMBERSHIP_BUTTONS.length; i++) {
                if (MEMBERSHIP_BUTTONS[i][0] == loginType && buttons[i] != null) {
                    buttons[i].setTag(String.valueOf(loginType));
                    // A fresh NUIClickListener per call also gives each button its own 500 ms
                    // repeat-tap window.
                    buttons[i].setOnClickListener(new NUIClickListener() {
                        @Override
                        protected void onSwallowClick(View v) {
                            if (loginButtonClickListener != null) {
                                // Passes the tag set just above, e.g. the decimal string of
                                // LoginTypeGoogle's value for the Google button.
                                loginButtonClickListener.onClick((String) v.getTag());
                            }
                        }
                    });
                    buttonList.addView(buttons[i]);
                }
            }
        }
    }

    /** Lays the membership buttons out for the activity's orientation: a column, or a row in landscape. */
    public void updateMembershipUI(Activity activity) {
        LinearLayout buttonList = findViewById(R.id.tvButtonListLayout);
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        buttonList.setOrientation(landscape ? HORIZONTAL : VERTICAL);
        for (int i = 0; i < buttonList.getChildCount(); i++) {
            // The cast holds because every child sits in a LinearLayout. Only buttons already
            // added are touched, so call this after setMembershipList.
            LayoutParams params = (LayoutParams) buttonList.getChildAt(i).getLayoutParams();
            // In landscape, width 0 with weight 1 splits the row equally among the buttons; in
            // portrait each button takes the full width with no weight.
            params.width = landscape ? 0 : LayoutParams.MATCH_PARENT;
            params.weight = landscape ? 1 : 0;
            buttonList.getChildAt(i).setLayoutParams(params);
        }
    }

    public void setOnLoginButtonClickListener(NUILoginButtonClickListener listener) {
        this.loginButtonClickListener = listener;
    }

    public void setOnCloseButtonClickListener(OnClickListener listener) {
        findViewById(R.id.closeBtn).setOnClickListener(listener);
    }

    /**
     * Gravity END pushes the login history button to the trailing edge of its row.
     */
    public void setLoginHistoryButtonToRight() {
        ((LinearLayout) findViewById(R.id.loginHistoryLayout)).setGravity(Gravity.END);
    }

    public void setOnHistoryRequestClickListener(OnClickListener listener) {
        findViewById(R.id.login_history_btn).setOnClickListener(listener);
    }
}
