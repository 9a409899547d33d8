/*
 * Shows a membership's sign-in page in a web view and turns the page's final redirect into a
 * callback. newInstance puts the theme and the membership name into the arguments. createView
 * builds a close button above the web view and loads the page server's URL followed by /tpa/ and
 * that name. Every navigation passes through handleResult, which acts only on the nxtpa scheme,
 * reports the result and dismisses. The close button and back both go through onBackPressed. Both
 * listeners are optional and are read only when their event happens.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.platform.ui.R;

import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * Web sign-in with a third-party membership that has no OAuth provider: the page server's sign-in
 * page of the membership (PAGE/tpa/NAME) in a web view. The page ends by opening
 * nxtpa://result?token=..&state=.. (or ?error=..), which gives the result; the close button and
 * back close the dialog through the close listener.
 */
public class NXPNXComLoginByTPADialog extends NPDialogBase {

    public static final String KEY_TPA_NAME = "tpa_name";
    /**
     * Only URLs with this scheme end the flow; a URL with any other scheme loads normally in the
     * web view.
     */
    private static final String RESULT_SCHEME = "nxtpa";

    /** Hears the web sign-in's token and state, or its error. */
    public interface WebTPACallback {
        void onSuccess(String token, String state);

        void onFailure(String errorMessage);
    }

    /** Hears that the user closed the dialog. */
    public interface CloseListener {
        void onClose();
    }

    private WebTPACallback resultListener;
    private CloseListener closeListener;

    public static NXPNXComLoginByTPADialog newInstance(Activity activity, String tpaName) {
        NXPNXComLoginByTPADialog dialog = new NXPNXComLoginByTPADialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_TPA_NAME, tpaName);
        dialog.setArguments(args);
        return dialog;
    }

    public void setResultListener(WebTPACallback listener) {
        this.resultListener = listener;
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(getActivity());
        close.setId(R.id.closeBtn);
        close.setText("X");
        // Tapping X takes the same path as the back key, so the close listener is told either way.
        close.setOnClickListener(view -> onBackPressed());
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView webView = new WebView(getActivity());
        webView.setId(R.id.webViewContainer);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the web view from loading the URL itself; false lets the
                // load go on.
                return handleResult(request.getUrl());
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A missing name gives "", and the page URL then ends in /tpa/.
        String tpaName = getArguments().getString(KEY_TPA_NAME, "");
        // Example: page server P and tpaName "abc" load P + "/tpa/abc".
        webView.loadUrl(NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page) + "/tpa/" + tpaName);
        return root;
    }

    private boolean handleResult(Uri uri) {
        if (!RESULT_SCHEME.equals(uri.getScheme())) {
            return false;
        }
        if (resultListener != null) {
            // error wins: a result URL that carries both error and token reports only the failure.
            String error = uri.getQueryParameter("error");
            if (error != null) {
                resultListener.onFailure(error);
            } else {
                // A success URL that lacks token or state passes null for the missing value.
                resultListener.onSuccess(uri.getQueryParameter("token"), uri.getQueryParameter("state"));
            }
        }
        // The dialog is dismissed on every nxtpa result, even when no result listener is set; the
        // close listener is not told in this case.
        dismiss();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (closeListener != null) {
            // The close listener hears first, before the base class handles back.
            closeListener.onClose();
        }
        super.onBackPressed();
    }
}
