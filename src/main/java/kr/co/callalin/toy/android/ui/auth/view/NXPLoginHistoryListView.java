/*
 * Hosts a RecyclerView of login-history entries inside a data-bound layout. Callers supply the
 * list through setLoginHistories. Each call builds a fresh adapter from the fields: the current
 * histories, orientation, email-visibility flag and show-email click listener. Orientation is an
 * ObservableInt shared with the binding, so changes to its value reach the layout expressions
 * without a rebuild.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.callalin.npaccount.R;
import com.callalin.npaccount.databinding.NxpLoginHistoryListViewBinding;
import com.callalin.platform.ui.base.NUIClickListener;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXPConstraintLayout;
import kr.co.callalin.npaccount.auth.result.model.NXPToyLoginHistory;
import kr.co.callalin.toy.android.ui.auth.adapter.NXPLoginHistoryListAdapter;

public class NXPLoginHistoryListView extends NXPConstraintLayout {
    public static String TAG = "NXPLoginHistoryDetailView";
    private NxpLoginHistoryListViewBinding binding;
    /**
     * Starts empty so initView can build an adapter before any histories arrive. setLoginHistories
     * replaces the reference rather than copying entries.
     */
    private List<NXPToyLoginHistory> histories = new ArrayList<>();

    private ObservableInt orientation;
    private ObservableBoolean isEmailShown;
    private NUIClickListener onSwallowClickShowEmailListener;

    public NXPLoginHistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout-inflation constructors leave orientation, the email flag and the listener
        // null, and the binding gets a null orientation until setOrientation is called.
        setBinding(context, null);
    }

    public NXPLoginHistoryListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBinding(context, null);
    }

    public NXPLoginHistoryListView(Context context, ObservableInt orientation, ObservableBoolean isEmailShown, NUIClickListener onSwallowClickShowEmailListener) {
        super(context);
        setBinding(context, orientation);
        this.orientation = orientation;
        this.isEmailShown = isEmailShown;
        this.onSwallowClickShowEmailListener = onSwallowClickShowEmailListener;
    }

    private void setBinding(Context context, ObservableInt orientation) {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.nxp_login_history_list_view, null, false);
        binding.setOrientation(orientation);
    }

    public NxpLoginHistoryListViewBinding getBinding() {
        return binding;
    }

    @Override
    protected void initView() {
        NXPLoginHistoryListAdapter nxpLoginHistoryListAdapter = new NXPLoginHistoryListAdapter(getContext(), histories, orientation, isEmailShown);

        // Change animations are turned off so that items updated in place are redrawn without a
        // change animation.
        RecyclerView.ItemAnimator itemAnimator = binding.rvLoginHistory.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        nxpLoginHistoryListAdapter.setOnSwallowClickShowEmailListener(onSwallowClickShowEmailListener);
        binding.rvLoginHistory.setAdapter(nxpLoginHistoryListAdapter);
        // initView runs again on every setLoginHistories call, so the root is added only once;
        // adding a view that already has a parent throws.
        if (binding.getRoot().getParent() == null) {
            addView(binding.getRoot());
        }
    }

    public void setLoginHistories(List<NXPToyLoginHistory> histories) {
        this.histories = histories;
        initView();
    }

    /**
     * The adapter keeps the instance it received in initView, so a replaced ObservableInt reaches
     * it only when initView runs again.
     */
    public void setOrientation(ObservableInt orientation) {
        this.orientation = orientation;
        getBinding().setOrientation(orientation);
    }
}
