/*
 * Binds the header row, which has no variables. The constructor asks for a rebind so the
 * description text is set once, and setVariable refuses every id.
 */
package com.callalin.npaccount.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryUIBindingAdapter;

/**
 * Binding of layout nxp_login_history_header_row (written as data binding would generate it): the
 * header's description text.
 */
public class NxpLoginHistoryHeaderRowBinding extends ViewDataBinding {
    public final TextView tvHeader;

    public NxpLoginHistoryHeaderRowBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        tvHeader = root.findViewById(R.id.tvHeader);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Same call as the footer's description, except the last flag is true here where the
        // footer passes false.
        NXPLoginHistoryUIBindingAdapter.setLoginHistoryListViewDescriptionText(tvHeader, false, false, true);
    }
}
