/*
 * Shows a web page inside a dialog that cannot be cancelled by back press or outside taps.
 * showDialog replaces any fragment tagged "WebDialog" and passes the URL in the argument bundle,
 * which onCreate reads back before onViewCreated loads it. The close button does not dismiss
 * directly: it opens a ConfirmDialog with this fragment as listener, and only a confirm callback
 * with closeDialog set to true dismisses it.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class WebDialogFragment extends DialogFragment implements View.OnClickListener, ConfirmDialog.Listener {
    /**
     * URL of the web page to display.
     */
    private String mUrl;

    /**
     * Shows web dialog if valid parameters.
     *
     * @param fragmentManager Fragment manager to use to show dialog.
     * @param url             URL to display.
     * @return True if success.
     */
    static boolean showDialog(FragmentManager fragmentManager, String url) {
        // Null URLs and URLs under five characters are rejected without touching the fragment
        // manager, so "a.io" (4 characters) returns false.
        if (url != null && url.length() >= 5) {
            // Remove previous instance if any.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment previous = fragmentManager.findFragmentByTag("WebDialog");
            if (previous != null) {
                fragmentTransaction.remove(previous);
            }
            // The removal is committed before the new instance is shown under the same tag, so the
            // lookup above can only find the older dialog.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            WebDialogFragment newFragment = new WebDialogFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            newFragment.setArguments(args);
            newFragment.show(fragmentManager, "WebDialog");
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no bundle was set, so instances must carry a "url" argument
        // as showDialog provides.
        mUrl = requireArguments().getString("url");
        // Within this class, the only dismissal path left is onDialogConfirmClick.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prevent closing when tapping outside of the dialog
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                // Full width with content height, applied after the view exists.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // Configure web view.
        WebView webView = view.findViewById(R.id.webView);
        // A plain WebViewClient makes link navigation load inside this WebView instead of leaving
        // it.
        webView.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webSettings.setDisplayZoomControls(false);
        webView.loadUrl(mUrl);
        // Configure close button listener.
        ImageButton closeButton = view.findViewById(R.id.cross);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
    }

    @Override
    public void onDialogConfirmClick(boolean closeDialog) {
        // A false flag keeps the page open.
        if (closeDialog) {
            this.dismiss();
        }
    }

    @Override
    public void onDialogConfirmCancel() {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cross) {
            // Ask for confirmation before closing.
            ConfirmDialog confirmDialog = new ConfirmDialog(R.string.confirm_close_webdialog, this);
            // The child fragment manager ties the confirmation dialog to this fragment's
            // lifecycle.
            confirmDialog.show(getChildFragmentManager(), "WebDialogCloseConfirmDialog");
        }
    }
}
