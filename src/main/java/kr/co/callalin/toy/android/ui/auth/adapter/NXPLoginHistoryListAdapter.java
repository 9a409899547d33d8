/*
 * Feeds a RecyclerView the login history as a header row, one data row per entry (or a single
 * empty row when the list is null or empty) and a footer row. Row count and view type depend only
 * on position and emptiness, so the header and footer sit at fixed ends and data row p shows entry
 * p-1. The orientation and email-shown observables are handed to every data row and to the footer,
 * so a change in either updates bound rows without a rebind; the footer's click listener is read
 * each time the footer is bound.
 */
package kr.co.callalin.toy.android.ui.auth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.callalin.npaccount.R;
import com.callalin.npaccount.databinding.NxpLoginHistoryDataRowBinding;
import com.callalin.npaccount.databinding.NxpLoginHistoryFooterRowBinding;
import com.callalin.platform.ui.base.NUIClickListener;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXPToyLoginHistory;

/**
 * Rows of the login history list: a header, one row per sign-in (or one empty row when there is
 * none) and a footer with the link that shows the emails.
 */
public class NXPLoginHistoryListAdapter extends RecyclerView.Adapter<NXPLoginHistoryListAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DATA = 1;
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_FOOTER = 3;

    private final Context context;
    /**
     * Held as given, not copied; rows reflect changes to it only after the adapter is notified.
     */
    private final List<NXPToyLoginHistory> histories;
    private final ObservableInt orientation;
    private final ObservableBoolean isEmailShown;
    /**
     * Null until set; a listener set after the footer is bound reaches it only on the footer's
     * next bind.
     */
    private NUIClickListener onSwallowClickShowEmailListener;

    public NXPLoginHistoryListAdapter(Context context, List<NXPToyLoginHistory> histories, ObservableInt orientation, ObservableBoolean isEmailShown) {
        this.context = context;
        this.histories = histories;
        this.orientation = orientation;
        this.isEmailShown = isEmailShown;
    }

    public void setOnSwallowClickShowEmailListener(NUIClickListener onSwallowClickShowEmailListener) {
        this.onSwallowClickShowEmailListener = onSwallowClickShowEmailListener;
    }

    private boolean isNoData() {
        return histories == null || histories.isEmpty();
    }

    @Override
    public int getItemCount() {
        // Two fixed rows plus the entries, or three when there are none: 3 entries give 5 rows,
        // while an empty or null list gives header, empty row and footer.
        return isNoData() ? 3 : histories.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first; with no data the count is 3, so position 1 is the empty row
        // and position 2 the footer.
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return isNoData() ? TYPE_EMPTY : TYPE_DATA;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_HEADER:
                return new ViewHolder(DataBindingUtil.inflate(inflater, R.layout.nxp_login_history_header_row, parent, false));
            case TYPE_DATA:
                return new ViewHolder(DataBindingUtil.inflate(inflater, R.layout.nxp_login_history_data_row, parent, false));
            case TYPE_FOOTER:
                return new ViewHolder(DataBindingUtil.inflate(inflater, R.layout.nxp_login_history_footer_row, parent, false));
            default:
                // The empty row, and any unknown type, is inflated without data binding, so its
                // holder's binding is null.
                return new ViewHolder(inflater.inflate(R.layout.nxp_login_history_empty_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder.binding instanceof NxpLoginHistoryDataRowBinding) {
            NxpLoginHistoryDataRowBinding binding = (NxpLoginHistoryDataRowBinding) holder.binding;
            // Position 0 is the header, so the entry index is one less: position 3 shows entry 2.
            binding.setLoginHistory(histories.get(position - 1));
            binding.setOrientation(orientation);
            binding.setIsEmailShown(isEmailShown);
        } else if (holder.binding instanceof NxpLoginHistoryFooterRowBinding) {
            NxpLoginHistoryFooterRowBinding binding = (NxpLoginHistoryFooterRowBinding) holder.binding;
            binding.setOrientation(orientation);
            binding.setIsEmailShown(isEmailShown);
            // Tells the footer whether the list is empty, so its layout can differ in that case.
            binding.setIsNoData(isNoData());
            binding.setOnClickShowAccountEmailInfo(onSwallowClickShowEmailListener);
        }
        // The empty row has no binding; the other rows apply their values at once, so the row is
        // laid out with them in this pass.
        if (holder.binding != null) {
            holder.binding.executePendingBindings();
        }
    }

    /** A row and, for the data-bound ones, its binding. */
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null for rows built from a plain View.
         */
        final ViewDataBinding binding;

        ViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        ViewHolder(View view) {
            super(view);
            this.binding = null;
        }
    }
}
