package com.teldetor.mobile;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisioActivityTest {
    private AppHarness mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppHarness(true);
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void opensTheWelcomeScreenWithItsFlags() {
        // Flags unlike VisioActivity's: its own are in force on its welcome screen
        Log.offlineMode = false;
        Log.usePhoneNumber = true;
        WelcomeActivity visio = Robolectric.buildActivity(VisioActivity.class).setup().get();
        AppHarness.waitForMessage(visio, "Offline mode: press the button to start a session.");
        // The login screen with its two tabs, not the phone number alone
        assertNotNull(mApp.loginScreen(visio).findViewById(R.id.tabs));
    }
}
