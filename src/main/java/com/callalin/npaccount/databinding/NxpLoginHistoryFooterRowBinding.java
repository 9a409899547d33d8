/*
 * Lays out the footer of the login history list. On rebind, both texts are constrained by the
 * current orientation, the description text is set, and the email link gets its visibility and
 * click listener. Orientation and email-shown are observables in slots 0 and 1, so changing their
 * values later redraws the footer. isNoData and the listener take effect only through their
 * setters.
 */
package com.callalin.npaccount.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.callalin.npaccount.BR;
import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryUIBindingAdapter;

/**
 * Binding of layout nxp_login_history_footer_row (written as data binding would generate it): the
 * footer's description and the link that shows the accounts' emails, placed by orientation
 * (layout_constraintByOrientation); the link shows while there are rows and the emails are hidden.
 */
public class NxpLoginHistoryFooterRowBinding extends ViewDataBinding {
    public final TextView tvBottomDescription;
    public final TextView tvShowAccountEmailInfo;

    private ObservableInt orientation;
    private ObservableBoolean isEmailShown;
    private boolean isNoData;
    private View.OnClickListener onClickShowAccountEmailInfo;

    public NxpLoginHistoryFooterRowBinding(DataBindingComponent bindingComponent, View root) {
        // 2 observable slots: 0 for orientation and 1 for isEmailShown.
        super(bindingComponent, root, 2);
        tvBottomDescription = root.findViewById(R.id.tvBottomDescription);
        tvShowAccountEmailInfo = root.findViewById(R.id.tvShowAccountEmailInfo);
    }

    public void setOrientation(ObservableInt orientation) {
        updateRegistration(0, orientation);
        this.orientation = orientation;
        requestRebind();
    }

    public void setIsEmailShown(ObservableBoolean isEmailShown) {
        updateRegistration(1, isEmailShown);
        this.isEmailShown = isEmailShown;
        requestRebind();
    }

    public void setIsNoData(boolean isNoData) {
        this.isNoData = isNoData;
        requestRebind();
    }

    public void setOnClickShowAccountEmailInfo(View.OnClickListener onClickShowAccountEmailInfo) {
        this.onClickShowAccountEmailInfo = onClickShowAccountEmailInfo;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.orientation) {
            setOrientation((ObservableInt) variable);
        } else if (variableId == BR.isEmailShown) {
            setIsEmailShown((ObservableBoolean) variable);
        } else if (variableId == BR.isNoData) {
            // A null Boolean throws NullPointerException when it is unboxed for setIsNoData.
            setIsNoData((Boolean) variable);
        } else if (variableId == BR.onClickShowAccountEmailInfo) {
            setOnClickShowAccountEmailInfo((View.OnClickListener) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // If no orientation observable is set, both texts are placed for orientation 0.
        int orientationValue = orientation == null ? 0 : orientation.get();
        NXPLoginHistoryUIBindingAdapter.setConstraintByOrientation(tvBottomDescription, orientationValue);
        NXPLoginHistoryUIBindingAdapter.setConstraintByOrientation(tvShowAccountEmailInfo, orientationValue);
        // All three flags are fixed, so the description text never depends on any variable of this
        // binding.
        NXPLoginHistoryUIBindingAdapter.setLoginHistoryListViewDescriptionText(tvBottomDescription, false, false, false);
        boolean emailShown = isEmailShown != null && isEmailShown.get();
        // Rows present with emails hidden shows the link; isNoData true or emails already shown
        // hides it.
        tvShowAccountEmailInfo.setVisibility(!isNoData && !emailShown ? View.VISIBLE : View.GONE);
        // Set on every rebind, so a null listener set later removes the click handling.
        tvShowAccountEmailInfo.setOnClickListener(onClickShowAccountEmailInfo);
    }
}
