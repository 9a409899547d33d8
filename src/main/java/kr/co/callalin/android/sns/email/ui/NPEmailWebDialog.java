/*
 * Shows one web page in a dialog. newInstance puts the URL and theme into the fragment arguments.
 * createView inflates the common web layout, sets the terms title, hides back and wires close to
 * dismiss. It then adds a WebView that fills the container and loads the URL from the arguments.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.callalin.platform.ui.base.NUIClickListener;

import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Shows a web page of the page server (the terms of the email sign-up) over the flow; close and
 * back just close it.
 */
public class NPEmailWebDialog extends NPDialogBase {

    public static final String KEY_URL = "url";

    public static NPEmailWebDialog newInstance(Activity activity, String url) {
        NPEmailWebDialog dialog = new NPEmailWebDialog();
        Bundle args = new Bundle();
        // The theme and URL go into the fragment arguments, which Android keeps when it recreates
        // the dialog.
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_URL, url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.nxp_common_web, container, false);
        NPLocalizedStringWrapper stringWrapper = new NPLocalizedStringWrapper(applicationContext);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(stringWrapper.getString(com.callalin.platform.ui.R.string.np_login_terms_and_policy));
        // INVISIBLE hides back but keeps the space it takes in the title bar layout.
        view.findViewById(R.id.backBtn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.closeBtn).setOnClickListener(new NUIClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // NUIClickListener calls onSwallowClick, so close is wired through that class.
                dismiss();
            }
        });

        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps links opening inside this WebView instead of passing them to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        ((FrameLayout) view.findViewById(R.id.webViewContainer)).addView(webView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reads the URL that newInstance stored; a dialog made without newInstance has no
        // arguments here.
        webView.loadUrl(getArguments().getString(KEY_URL));
        return view;
    }
}
