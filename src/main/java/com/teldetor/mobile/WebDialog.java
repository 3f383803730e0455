/*
 * Dialog that cannot be cancelled and shows either an HTML string or a URL in a WebView with
 * JavaScript and pinch zoom enabled. The back key and outside taps do nothing. The only way out is
 * the cross button, which opens a ConfirmDialog. This dialog closes only when that one reports
 * true through onDialogConfirmClick.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

class WebDialog extends AlertDialog implements View.OnClickListener, ConfirmDialog.Listener {

    @NonNull
    private final WebView mWebView;
    private ImageButton mCrossButton;
    private ConfirmDialog mConfirmDialog;

    WebDialog(@NonNull Context context) {
        super(context);
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.dialog_web, null);
        setView(view);

        mWebView = (WebView) view.findViewById(R.id.webView);
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        mCrossButton = (ImageButton) view.findViewById(R.id.cross);
        if (mCrossButton != null) {
            mCrossButton.setOnClickListener(this);
        }

        mConfirmDialog = new ConfirmDialog(context, R.string.confirm_close_webdialog);
        mConfirmDialog.setListener(this);

    }

    public void setHtml(String html) {
        // With a null base URL, relative links and resources in the HTML have no base to resolve
        // against.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v == mCrossButton) {
            mConfirmDialog.show();
        }
    }

    @Override
    public void onDialogConfirmClick(boolean value) {
        // A false value leaves the web dialog open.
        if (value) {
            dismiss();
        }
    }

    /**
     * Cancelling the confirmation leaves the web dialog open, so nothing needs to happen here.
     */
    @Override
    public void onDialogConfirmCancel() {

    }
}
