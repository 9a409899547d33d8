/*
 * Binds the alert view: the alert type comes in through setLoginHistoryAlertType or setVariable,
 * and on rebind both text views get that same type. Each view then takes its own text from the
 * type.
 */
package com.callalin.npaccount.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.callalin.npaccount.BR;
import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryAlertType;
import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryUIBindingAdapter;

/**
 * Binding of layout nxp_login_history_alert_view (written as data binding would generate it): the
 * title and message texts of the alert type (text_attribute).
 */
public class NxpLoginHistoryAlertViewBinding extends ViewDataBinding {
    public final TextView guide;
    public final TextView tvDesc;

    private NXPLoginHistoryAlertType loginHistoryAlertType;

    public NxpLoginHistoryAlertViewBinding(DataBindingComponent bindingComponent, View root) {
        // No observables are watched, so only the setter triggers a rebind.
        super(bindingComponent, root, 0);
        guide = root.findViewById(R.id.guide);
        tvDesc = root.findViewById(R.id.tvDesc);
    }

    public void setLoginHistoryAlertType(NXPLoginHistoryAlertType loginHistoryAlertType) {
        this.loginHistoryAlertType = loginHistoryAlertType;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id returns false, which tells the caller this layout has no such
        // variable.
        if (variableId == BR.loginHistoryAlertType) {
            setLoginHistoryAlertType((NXPLoginHistoryAlertType) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // A null type is passed on unchanged, so what shows for null is up to
        // setTextViewAttribute.
        NXPLoginHistoryUIBindingAdapter.setTextViewAttribute(guide, loginHistoryAlertType);
        NXPLoginHistoryUIBindingAdapter.setTextViewAttribute(tvDesc, loginHistoryAlertType);
    }
}
