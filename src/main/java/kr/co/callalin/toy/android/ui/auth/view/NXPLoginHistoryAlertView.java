/*
 * Shows a login-history alert by inflating its data-bound layout and passing the given alert type
 * to the binding, so the layout's expressions read it from there.
 */
package kr.co.callalin.toy.android.ui.auth.view;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;

import com.callalin.npaccount.R;
import com.callalin.npaccount.databinding.NxpLoginHistoryAlertViewBinding;

import kr.co.callalin.toy.android.ui.auth.history.NXPLoginHistoryAlertType;

public class NXPLoginHistoryAlertView extends ConstraintLayout {

    private NxpLoginHistoryAlertViewBinding binding;

    public NXPLoginHistoryAlertView(Context context, NXPLoginHistoryAlertType loginHistoryAlertType) {
        super(context);
        setBinding(context, loginHistoryAlertType);
    }

    private void setBinding(Context context, NXPLoginHistoryAlertType loginHistoryAlertType) {
        // Inflated with no parent and attachToRoot false, so the root has to be added to this view
        // explicitly on the next line.
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.nxp_login_history_alert_view, null, false);
        addView(binding.getRoot());
        binding.setLoginHistoryAlertType(loginHistoryAlertType);
    }
}
