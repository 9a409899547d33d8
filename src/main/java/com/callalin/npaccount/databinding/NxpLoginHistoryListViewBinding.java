package com.callalin.npaccount.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.BR;
import com.callalin.npaccount.R;

/**
 * Binding of layout nxp_login_history_list_view (written as data binding would generate it): the
 * list of rows; the orientation it holds is handed on to the rows by the list's adapter.
 */
public class NxpLoginHistoryListViewBinding extends ViewDataBinding {
    public final RecyclerView rvLoginHistory;

    private ObservableInt orientation;

    public NxpLoginHistoryListViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        rvLoginHistory = root.findViewById(R.id.rvLoginHistory);
    }

    public void setOrientation(ObservableInt orientation) {
        updateRegistration(0, orientation);
        this.orientation = orientation;
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.orientation) {
            setOrientation((ObservableInt) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
