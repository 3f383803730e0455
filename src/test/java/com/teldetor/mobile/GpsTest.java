/*
 * Robolectric tests of how the app answers a back-office "coords" request: a confirm dialog, then
 * either the last known fix and each better one sent back as "coords" messages, or, with providers
 * off, a GPS dialog offering the location settings. Each test starts from a signed-in welcome
 * screen from the AppHarness rule and drives that screen's shadow LocationManager.
 * answerCoordsMessage queues the request and clicks the dialog, and sentLatitudes reads back what
 * the fake server received. The last test calls the GpsManager.sInstance singleton directly.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);
    private WelcomeActivity mWelcome;
    private ShadowLocationManager mLocations;
    /**
     * Read once per instance, and JUnit makes a new instance for each test, so every fix in a test
     * is dated from the same instant.
     */
    private final long mNow = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        mWelcome = mApp.signedIn();
        // Provider states, last known fixes and simulated updates set through this shadow are what
        // the app's location code reads.
        mLocations = shadowOf(mWelcome.getSystemService(LocationManager.class));
    }

    /**
     * The longitude is always 2.0, so only latitude tells the sent fixes apart; e.g. time mNow -
     * 20000 ms gives elapsed realtime (mNow - 20000) * 1000000 ns, keeping both clocks on one
     * scale.
     */
    private static Location fix(String provider, double latitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.0);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Updates come at most every 10 s of the device's clock
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    /**
     * Keeps only "coords" commands, in arrival order, so the list size counts location messages
     * and nothing else the server got.
     */
    private List<String> sentLatitudes() {
        List<String> latitudes = new ArrayList<>();
        for (BackOfficeServer.Received received : mApp.server.getReceived()) {
            if ("coords".equals(received.cmd)) {
                latitudes.add(received.param("lat"));
            }
        }
        return latitudes;
    }

    /** The back-office asks for the location; the user's answer to the confirm dialog */
    private void answerCoordsMessage(boolean confirm) {
        // The message arrives asynchronously, so the dialog fragment is polled for by its tag
        // before its button is clicked.
        mApp.server.queueMessage(AppHarness.LOGIN, "coords", null);
        AppHarness.waitFor("the confirm dialog", () -> mWelcome.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null);
        DialogFragment dialog = (DialogFragment) mWelcome.getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
        ((AlertDialog) dialog.requireDialog()).getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the click posted, such as dismissing the dialog and checking
        // providers, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** With location on, the last known fix then each better one reach the back-office. */
    @Test
    public void sendsBetterLocationsOnceTheUserAgrees() {
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The first fix sent: latitude 45.0, accuracy 20 m, one minute old.
        mLocations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.0, 20, mNow - 60000));
        answerCoordsMessage(true);
        AppHarness.waitFor("the last known location", () -> sentLatitudes().size() == 1);

        // Much older, then newer but less accurate from another provider: neither is better
        mLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.1, 10, mNow - 600000));
        mLocations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.2, 100, mNow - 30000));
        // Ten seconds newer than 45.0 and twice as accurate (10 against 20), so it is the only one
        // sent; the exact list below proves 45.1 and 45.2 were dropped, not just late.
        mLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.3, 10, mNow - 20000));
        AppHarness.waitFor("a more accurate location", () -> sentLatitudes().size() == 2);
        assertEquals(List.of("45.0", "45.3"), sentLatitudes());
    }

    /** With location off, agreeing opens the GPS dialog, which offers the location settings. */
    @Test
    public void offersLocationSettingsWhenLocationIsOff() {
        // With both providers off, agreeing cannot send a fix and has to go through the GPS dialog
        // instead.
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Refusing the request must not lead on to the GPS dialog.
        answerCoordsMessage(false);
        assertNull(mWelcome.getSupportFragmentManager().findFragmentByTag("GpsDialog"));

        answerCoordsMessage(true);
        DialogFragment gps = (DialogFragment) mWelcome.getSupportFragmentManager().findFragmentByTag("GpsDialog");
        ((AlertDialog) gps.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so it checks the start made by the
        // positive button.
        Intent settings = shadowOf(mWelcome).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Asked again, then the screen rotated and location turned on: OK of the dialog shown again uses it
        answerCoordsMessage(true);
        // Recreating stands for a rotation; the dialog must come back through the fragment manager
        // of the new screen, so it is looked up on the current activity, not the old reference.
        mWelcome.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        WelcomeActivity rotated = (WelcomeActivity) Utils.getCurrentActivity();
        gps = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("GpsDialog");
        shadowOf(rotated.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((AlertDialog) gps.requireDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the singleton, so the neutral click must have re-checked providers on the
        // rotated screen's LocationManager.
        assertTrue(GpsManager.sInstance.isLocationEnabled());
    }

    /** With no screen current, as when the last one is gone, location is neither asked for nor a crash. */
    @Test
    public void locationCallsWithoutACurrentScreenDoNothing() {
        // With no current screen, registering returns false and unregistering right after must not
        // throw.
        Utils.setCurrentActivity(null);
        assertFalse(GpsManager.sInstance.registerLocationCallback(true));
        GpsManager.sInstance.unregisterLocationCallback();
    }
}
