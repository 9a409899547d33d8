/*
 * Maps a layout resource id to the binding class for that layout, so data binding can build a
 * binding from an inflated view. The single-view and multi-view lookups share one chain of id
 * checks, and an id outside the chain gives null. BR field names are found by reflection to turn
 * variable ids back into names.
 */
package com.callalin.npaccount;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.callalin.npaccount.databinding.NxpLoginHistoryAlertViewBinding;
import com.callalin.npaccount.databinding.NxpLoginHistoryDataRowBinding;
import com.callalin.npaccount.databinding.NxpLoginHistoryFooterRowBinding;
import com.callalin.npaccount.databinding.NxpLoginHistoryHeaderRowBinding;
import com.callalin.npaccount.databinding.NxpLoginHistoryListViewBinding;
import com.callalin.npaccount.databinding.NxpLoginHistoryViewBinding;

import java.lang.reflect.Field;

/**
 * Data binder mapper of the account SDK (written as data binding would generate it): makes the
 * binding of each of its data-bound layouts, which are plain layouts here (no tags to check).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Each layout id maps to one binding, whose constructor looks up its child views by id
        // under the given root.
        if (layoutId == R.layout.nxp_login_history_view) {
            return new NxpLoginHistoryViewBinding(bindingComponent, view);
        } else if (layoutId == R.layout.nxp_login_history_alert_view) {
            return new NxpLoginHistoryAlertViewBinding(bindingComponent, view);
        } else if (layoutId == R.layout.nxp_login_history_list_view) {
            return new NxpLoginHistoryListViewBinding(bindingComponent, view);
        } else if (layoutId == R.layout.nxp_login_history_header_row) {
            return new NxpLoginHistoryHeaderRowBinding(bindingComponent, view);
        } else if (layoutId == R.layout.nxp_login_history_data_row) {
            return new NxpLoginHistoryDataRowBinding(bindingComponent, view);
        } else if (layoutId == R.layout.nxp_login_history_footer_row) {
            return new NxpLoginHistoryFooterRowBinding(bindingComponent, view);
        }
        // An unknown layout id gives null rather than an exception.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Only the first view is bound: for example, with three root views only views[0] is used.
        // A null or empty array gives null.
        return views == null || views.length == 0 ? null : getDataBinder(bindingComponent, views[0], layoutId);
    }

    /** Plain layouts carry no binding tags, so no tag names a layout. */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Walks BR's public fields and returns the name of the first whose int value equals id; an
        // id held by no field gives null.
        for (Field field : BR.class.getFields()) {
            try {
                if (field.getInt(null) == id) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // An inaccessible field ends the search with null instead of going on to the rest.
                return null;
            }
        }
        return null;
    }
}
