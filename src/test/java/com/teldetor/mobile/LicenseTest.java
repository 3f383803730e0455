/*
 * Tests the licence gate: LicenseActivity, started with the launcher intent, shows the licence
 * with accept, refuse and privacy policy controls, forwards to WelcomeActivity and finishes once
 * accepted, and on later launches forwards at once because acceptance is stored. Refusing hides
 * the licence and accept button, shows a refusal message with a telephone link and a Quit button,
 * and stores nothing, so the next launch shows the licence again.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    private Activity launch() {
        Intent intent = mApp.app.getPackageManager().getLaunchIntentForPackage(mApp.app.getPackageName());
        // setup() drives create, start and resume, so any forwarding the activity does on start
        // has already happened when this returns.
        return Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
    }

    /** The licence is shown; once accepted, the welcome screen opens and the next start goes straight on. */
    @Test
    public void acceptedLicenceIsRemembered() {
        Activity licence = launch();
        assertTrue(((TextView) licence.findViewById(R.id.license)).getText().toString().startsWith("By using Teldetor Visio you accept"));
        licence.findViewById(R.id.accept).performClick();
        assertStarted(WelcomeActivity.class, licence);
        assertTrue(licence.isFinishing());

        Activity again = launch();
        // A null accept button means the licence layout is not in the view hierarchy on a launch
        // after acceptance.
        assertNull(again.findViewById(R.id.accept));
        assertStarted(WelcomeActivity.class, again);
        assertTrue(again.isFinishing());
    }

    private static void assertStarted(Class<?> cls, Activity from) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts in order.
        assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Refuse shows the refusal with the support number as a link and a Quit button; the gate stays. */
    @Test
    public void refusedLicenceOffersQuitAndPrivacyPolicy() {
        Activity licence = launch();
        licence.findViewById(R.id.privacy_policy).performClick();
        assertStarted(PrivacyPolicyActivity.class, licence);

        licence.findViewById(R.id.refuse).performClick();
        TextView refused = licence.findViewById(R.id.license_refused);
        assertEquals(View.VISIBLE, refused.getVisibility());
        URLSpan[] links = ((Spanned) refused.getText()).getSpans(0, refused.length(), URLSpan.class);
        assertEquals("tel:0123456789", links[0].getURL());
        assertEquals(View.GONE, licence.findViewById(R.id.license).getVisibility());
        assertEquals(View.GONE, licence.findViewById(R.id.accept).getVisibility());
        licence.findViewById(R.id.quit).performClick();
        assertTrue(licence.isFinishing());

        // A fresh launch still shows accept, so neither refusing nor quitting recorded an
        // acceptance.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.accept).getVisibility());
    }
}
