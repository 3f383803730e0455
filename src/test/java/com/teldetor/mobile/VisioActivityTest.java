/*
 * Checks that VisioActivity opens the welcome screen with its own offline and login flags,
 * overriding the static Log flags that were set before it started.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisioActivityTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Test
    public void opensTheWelcomeScreenWithItsFlags() {
        // Flags unlike VisioActivity's: its own are in force on its welcome screen
        Log.offlineMode = false;
        Log.usePhoneNumber = true;
        // The offline prompt and the login screen with two tabs both show that VisioActivity's
        // flags won over the values just set.
        WelcomeActivity visio = Robolectric.buildActivity(VisioActivity.class).setup().get();
        AppHarness.waitForMessage(visio, "Offline mode: press the button to start a session.");
        // The login screen with its two tabs, not the phone number alone
        assertNotNull(mApp.loginScreen(visio).findViewById(R.id.tabs));
    }
}
