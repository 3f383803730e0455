/*
 * Checks that the licence screen's privacy policy link opens a screen whose WebView holds bundled
 * HTML, and that a link tapped in that page leaves the WebView for an outside viewer. The test
 * drives the licence activity, takes the activity it starts from the harness, then inspects the
 * WebView's client and the next intent started.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    /** The licence screen's link shows the bundled page; its links open outside the app. */
    @Test
    public void showsTheBundledPage() {
        Intent launch = mApp.app.getPackageManager().getLaunchIntentForPackage(mApp.app.getPackageName());
        // The app's own launch intent is passed so that the licence screen starts as it would from
        // the launcher; setup() runs it through create, start and resume before the click.
        Activity licence = Robolectric.buildActivity(LicenseActivity.class, launch).setup().get();
        licence.findViewById(R.id.privacy_policy).performClick();
        Activity policy = mApp.next(licence).get();
        WebView page = policy.findViewById(R.id.privacy_policy);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("text/html", loaded.mimeType);
        assertTrue(loaded.data.contains("<h1>Privacy policy</h1>"));

        // A true return tells the WebView not to load the address itself, so the page stays put
        // and the policy screen must have started the view intent that the next lines read back.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://company.example/data"));
        Intent view = shadowOf(policy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://company.example/data", view.getDataString());
    }
}
