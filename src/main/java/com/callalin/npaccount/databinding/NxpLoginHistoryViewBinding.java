/*
 * Binds the main login history screen. The three buttons share one click listener, and each gets
 * its visibility and label from the alert type and the email-info flag. The title, history and
 * progress views are only looked up here. Orientation is kept as an observable in slot 0 and
 * email-info in slot 1, so a change to either value makes the binding run again.
 */
package com.callalin.npaccount.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.callalin.npaccount.BR;
import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryAlertType;
import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryUIBindingAdapter;

/**
 * Binding of layout nxp_login_history_view (written as data binding would generate it): the
 * buttons get the click listener and, by alert type and whether the email info is shown, their
 * visibility and labels (button_attribute).
 */
public class NxpLoginHistoryViewBinding extends ViewDataBinding {
    public final TextView tvTitle;
    public final FrameLayout flHistory;
    public final FrameLayout flProgress;
    public final Button btBack;
    public final Button btCancel;
    public final Button btConfirm;

    private NXPLoginHistoryAlertType loginHistoryAlertType;
    private ObservableInt orientation;
    private ObservableBoolean isEmailInfoShown;
    private View.OnClickListener onClickListener;

    public NxpLoginHistoryViewBinding(DataBindingComponent bindingComponent, View root) {
        // 2 observable slots: 0 for orientation and 1 for isEmailInfoShown.
        super(bindingComponent, root, 2);
        tvTitle = root.findViewById(R.id.tvTitle);
        flHistory = root.findViewById(R.id.flHistory);
        flProgress = root.findViewById(R.id.flProgress);
        btBack = root.findViewById(R.id.btBack);
        btCancel = root.findViewById(R.id.btCancel);
        btConfirm = root.findViewById(R.id.btConfirm);
    }

    public void setLoginHistoryAlertType(NXPLoginHistoryAlertType loginHistoryAlertType) {
        this.loginHistoryAlertType = loginHistoryAlertType;
        requestRebind();
    }

    public void setOrientation(ObservableInt orientation) {
        updateRegistration(0, orientation);
        this.orientation = orientation;
        requestRebind();
    }

    public void setIsEmailInfoShown(ObservableBoolean isEmailInfoShown) {
        // Because slot 1 is registered, toggling the observable later redraws the buttons without
        // calling this setter again.
        updateRegistration(1, isEmailInfoShown);
        this.isEmailInfoShown = isEmailInfoShown;
        requestRebind();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Variables of the wrong type throw ClassCastException here; unknown ids return false.
        if (variableId == BR.loginHistoryAlertType) {
            setLoginHistoryAlertType((NXPLoginHistoryAlertType) variable);
        } else if (variableId == BR.orientation) {
            setOrientation((ObservableInt) variable);
        } else if (variableId == BR.isEmailInfoShown) {
            setIsEmailInfoShown((ObservableBoolean) variable);
        } else if (variableId == BR.onClickListener) {
            setOnClickListener((View.OnClickListener) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // If no observable is set, the email info counts as not shown.
        boolean emailInfoShown = isEmailInfoShown != null && isEmailInfoShown.get();
        // One listener serves all three buttons; it receives the clicked view and can tell the
        // buttons apart by it.
        for (Button button : new Button[] {btBack, btCancel, btConfirm}) {
            button.setOnClickListener(onClickListener);
            // Each button gets the same type and flag; setButtonAttribute decides per button what
            // it shows.
            NXPLoginHistoryUIBindingAdapter.setButtonAttribute(button, loginHistoryAlertType, emailInfoShown);
        }
    }
}
