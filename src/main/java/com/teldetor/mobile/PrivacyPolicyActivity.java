/*
 * Shows the bundled HTML privacy policy in a transparent WebView with pinch zoom, and hands every
 * link the user follows to an outside app instead of loading it in place.
 */
package com.teldetor.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        WebView privacyPolicy = findViewById(R.id.privacy_policy);
        privacyPolicy.setBackgroundColor(Color.TRANSPARENT);
        privacyPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No app opens this link: the policy stays shown
                }
                // Returning true keeps the WebView on the policy whether or not an app opened the
                // link.
                return true;
            }
        });
        privacyPolicy.requestFocus();
        WebSettings settings = privacyPolicy.getSettings();
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        // Loaded as HTML text with a base URL so relative references in the policy resolve against
        // it; the null history URL keeps no entry to go back to.
        privacyPolicy.loadDataWithBaseURL("https://company.example", Utils.readTextFromResource(this,
                R.raw.privacy_policy), "text/html", "UTF-8", null);

    }

}
