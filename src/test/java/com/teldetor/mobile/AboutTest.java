/*
 * Starts the app through the licence screen and opens the about screen from the welcome screen's
 * drawer. It checks the version, build date, package and the five licence texts. It then taps the
 * icon five times, checking the countdown toasts, and checks that the debug screen shows the last
 * log.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
// AboutActivity sizes its font by measuring text, which only native graphics do.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
    /**
     * Grants every requested permission. The harness closes after the test.
     */
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Version, build date, package and the five licences; five taps on the icon open the last log. */
    @Test
    public void showsDetailsAndOpensDebugScreenOnFifthTap() {
        WelcomeActivity welcome = mApp.acceptLicence();
        // getNextStartedActivity consumes the login screen's intent, so the next started activity
        // read from the welcome screen is the about screen.
        AppHarness.waitFor("the login screen", () -> shadowOf(welcome).getNextStartedActivity() != null);
        ((NavigationView) welcome.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_about, 0);
        Activity about = mApp.next(welcome).get();
        assertEquals("Version 1.9.2210", text(about, R.id.dialog_about_app_version));
        assertEquals("Built on 2022-10-01", text(about, R.id.dialog_about_app_build_date));
        assertEquals("Package com.teldetor.mobile", text(about, R.id.dialog_about_app_package));
        // The licences appear after a delay. The wait is for the last one, XVID.
        AppHarness.waitFor("the licences", () -> text(about, R.id.licenses).contains("XVID"));
        String licences = text(about, R.id.licenses);
        // Each licence shows its name, a blank line, then the text of raw resource license_ plus
        // the lowercase name, for example license_boost for BOOST.
        for (String library : new String[] {"BOOST", "OPENSSL", "SPEEX", "X264", "XVID"}) {
            assertTrue(library, licences.contains(library + "\n\n" + Utils.readTextFromResource(about,
                    about.getResources().getIdentifier("license_" + library.toLowerCase(), "raw", about.getPackageName()))));
        }

        // Each of the first four taps shows a toast counting down from 4.
        String[] toasts = {"4 more taps", "3 more taps", "2 more taps", "1 more tap "};
        for (String toast : toasts) {
            about.findViewById(R.id.dialog_about_icon).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toast));
        }
        // The fifth tap starts the debug screen instead of showing a toast.
        about.findViewById(R.id.dialog_about_icon).performClick();
        Activity debug = mApp.next(about).get();
        // The log loads after a delay, so the test waits for a known line in it.
        AppHarness.waitFor("the last log", () -> text(debug, R.id.content).contains("Visio engine started"));
    }
}
