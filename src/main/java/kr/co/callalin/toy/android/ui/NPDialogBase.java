package kr.co.callalin.toy.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.callalin.npaccount.R;

/**
 * Base of the account SDK's full-screen dialogs. A subclass builds its content in createView; the
 * theme comes from the arguments ("android:theme", see getToyDefaultTheme). The back key goes to
 * onBackPressed, which closes the dialog unless a subclass does otherwise. A progress dialog is at
 * hand for requests.
 */
public abstract class NPDialogBase extends DialogFragment {

    private static final String KEY_THEME = "android:theme";

    protected Context applicationContext;
    protected Dialog progressDialog;

    /** The theme of the SDK's dialogs. */
    public static int getToyDefaultTheme(Activity activity) {
        return com.callalin.platform.ui.R.style.NPToyTheme;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        applicationContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.getInt(KEY_THEME) != 0) {
            setStyle(STYLE_NO_TITLE, args.getInt(KEY_THEME));
        }
        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.nx_progressbar_big_style);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                NPDialogBase.this.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    /** Back key: closes the dialog. */
    public void onBackPressed() {
        dismiss();
    }

    public void showDialog(Activity activity, String tag) {
        show(activity.getFragmentManager(), tag);
    }

    public void showProgressDialog() {
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    public boolean isShowingProgressDialog() {
        return progressDialog.isShowing();
    }

    /** Runs on the main thread: now when called there, else posted. */
    protected void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    protected boolean isRunningActivity() {
        Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
