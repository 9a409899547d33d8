package com.callalin.platform.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

/**
 * The SDK's alert: a message with a positive and an optional negative button (layout
 * nx_alert_dialog_light). A button closes the alert, then runs its listener, if any.
 */
public class NUIAlertDialog extends Dialog {

    public NUIAlertDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nx_alert_dialog_light);
        findViewById(R.id.alert_btn_positive).setVisibility(View.GONE);
        findViewById(R.id.alert_btn_negative).setVisibility(View.GONE);
    }

    /** An alert that back / outside touch may cancel (cancelable) or not. */
    public NUIAlertDialog(Activity activity, boolean cancelable) {
        this(activity);
        setCancelable(cancelable);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.alert_message)).setText(message);
    }

    public void setPositiveButton(String text, NUIClickListener listener) {
        setButton((Button) findViewById(R.id.alert_btn_positive), text, listener);
    }

    public void setNegativeButton(String text, NUIClickListener listener) {
        setButton((Button) findViewById(R.id.alert_btn_negative), text, listener);
    }

    private void setButton(Button button, String text, NUIClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
