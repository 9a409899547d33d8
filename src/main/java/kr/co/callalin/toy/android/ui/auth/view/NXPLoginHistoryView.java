/*
 * Frames login-history content with a progress overlay. Callers toggle flProgress through
 * setProgressVisibility and swap the content shown in flHistory through replaceContentView.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.callalin.npaccount.R;
import com.callalin.npaccount.databinding.NxpLoginHistoryViewBinding;

public class NXPLoginHistoryView extends ConstraintLayout {

    private NxpLoginHistoryViewBinding binding;

    public NXPLoginHistoryView(Context context) {
        super(context);
        setBinding(context);
    }

    private void setBinding(Context context) {
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.nxp_login_history_view, null, false);
        addView(binding.getRoot());
    }

    public NxpLoginHistoryViewBinding getBinding() {
        return binding;
    }

    public void setProgressVisibility(int visible) {
        binding.flProgress.setVisibility(visible);
    }

    /**
     * Clears flHistory first so the new view becomes its single child. The passed view must not
     * already have a parent, or addView throws.
     */
    public void replaceContentView(View view) {
        binding.flHistory.removeAllViews();
        binding.flHistory.addView(view);
    }
}
