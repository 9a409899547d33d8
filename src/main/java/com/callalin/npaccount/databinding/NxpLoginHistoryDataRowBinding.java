/*
 * Fills one login history row from an NXPToyLoginHistory and two observables. Each setter stores
 * its value and asks for a rebind. The observable setters also register their object in a numbered
 * slot, orientation in 0 and email-shown in 1, so a later change to its value redraws the row.
 * executeBindings draws every view at once from the current values.
 */
package com.callalin.npaccount.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.gridlayout.widget.GridLayout;

import com.callalin.npaccount.BR;
import com.callalin.npaccount.R;

import java.text.DateFormat;
import java.util.Date;

import kr.co.callalin.npaccount.auth.result.model.NXPToyLoginHistory;
import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryUIBindingAdapter;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;

/**
 * Binding of layout nxp_login_history_data_row (written as data binding would generate it): one
 * sign-in: its login type icon, the account's member type icons (srcMemType), the date, and the
 * email (text_loginHistoryEmailAddress) while the email info is shown.
 */
public class NxpLoginHistoryDataRowBinding extends ViewDataBinding {
    public final ImageView loginTypeIcon;
    public final GridLayout glMemTypes;
    public final TextView lastAccessDateView;
    public final TextView tvEmail;

    private NXPToyLoginHistory loginHistory;
    private ObservableInt orientation;
    private ObservableBoolean isEmailShown;

    public NxpLoginHistoryDataRowBinding(DataBindingComponent bindingComponent, View root) {
        // 2 is the number of observable slots that updateRegistration uses below.
        super(bindingComponent, root, 2);
        loginTypeIcon = root.findViewById(R.id.login_type_icon);
        glMemTypes = root.findViewById(R.id.glMemTypes);
        lastAccessDateView = root.findViewById(R.id.lastAccessDateView);
        tvEmail = root.findViewById(R.id.tvEmail);
    }

    public void setLoginHistory(NXPToyLoginHistory loginHistory) {
        this.loginHistory = loginHistory;
        requestRebind();
    }

    public void setOrientation(ObservableInt orientation) {
        // Putting a new observable in slot 0 stops the old one from triggering rebinds of this
        // row.
        updateRegistration(0, orientation);
        this.orientation = orientation;
        requestRebind();
    }

    public void setIsEmailShown(ObservableBoolean isEmailShown) {
        updateRegistration(1, isEmailShown);
        this.isEmailShown = isEmailShown;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.loginHistory) {
            // A variable of the wrong type throws ClassCastException here rather than returning
            // false.
            setLoginHistory((NXPToyLoginHistory) variable);
        } else if (variableId == BR.orientation) {
            setOrientation((ObservableInt) variable);
        } else if (variableId == BR.isEmailShown) {
            setIsEmailShown((ObservableBoolean) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // Without a history entry nothing is drawn, and the views keep their current content.
        if (loginHistory == null) {
            return;
        }
        int icon = NPLoginUIUtil.loginIconType(loginHistory.loginType);
        loginTypeIcon.setImageResource(icon);
        // If no orientation observable is set, 0 is passed.
        NXPLoginHistoryUIBindingAdapter.srcMemType(glMemTypes, loginHistory.memTypes, orientation == null ? 0 : orientation.get(), loginHistory.isTestAccount);
        // loginDate is read as epoch milliseconds and printed in the default locale with a medium
        // date and short time. For example, 0 gives 1 January 1970 shifted to the local time zone.
        lastAccessDateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(loginHistory.loginDate)));
        NXPLoginHistoryUIBindingAdapter.setEmailText(tvEmail, loginHistory.email);
        // The email is visible only when the observable exists and holds true; a null observable
        // counts as hidden, and GONE frees its space.
        tvEmail.setVisibility(isEmailShown != null && isEmailShown.get() ? View.VISIBLE : View.GONE);
    }
}
