/*
 * Robolectric tests that drive a signed-in welcome screen against the harness's back-office server
 * and check what the app sends and shows. Each test either raises a system broadcast, queues a
 * server message or toggles the server's availability, then polls until a matching request is
 * recorded or a fragment appears. The answer helper idles the main looper on both sides of a
 * button click, so a dialog is attached before it is read and the click's effects have run before
 * the test goes on. The checks look at the server's received requests, the fragment manager and
 * shadowed platform services.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackOfficeSessionTest {
    /**
     * The rule supplies the application, the back-office server whose received requests are
     * inspected, and the polling helpers.
     */
    @Rule
    public final AppHarness mApp = new AppHarness(true);
    private WelcomeActivity mWelcome;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this already signed-in welcome activity.
        mWelcome = mApp.signedIn();
    }

    @Test
    public void heartbeatsAndDeviceInformationReachTheBackOffice() {
        // waitForRequest polls the recorded requests with a description and a predicate; a
        // heartbeat is the "none" command, and only the internal one is expected to carry the user
        // login.
        mApp.waitForRequest("the internal heartbeat", r -> r.site.equals("internal") && "none".equals(r.cmd)
                && AppHarness.LOGIN.equals(r.param("user")));
        mApp.waitForRequest("the external heartbeat", r -> r.site.equals("external") && "none".equals(r.cmd));

        // A level of 21 on a scale of 50 is 21 * 100 / 50 = 42 percent, the value the battery
        // parameter must carry.
        mWelcome.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        mApp.waitForRequest("the battery", r -> "device".equals(r.cmd) && "42".equals(r.param("battery")));

        // On wifi the signal is the wifi's
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-60);
        shadowOf(mApp.app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The expected level is computed with the same platform mapping over 100 levels, so the
        // test follows it rather than hard-coding the result of -60 dBm.
        String signal = String.valueOf(WifiManager.calculateSignalLevel(-60, 100));
        mWelcome.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        mApp.waitForRequest("the signal", r -> "device".equals(r.cmd) && signal.equals(r.param("signal")));
    }

    @Test
    public void displayMessageOpensTheWebPageClosedOnConfirmation() {
        // queueMessage returns the message id that the later "clear" request has to echo back.
        int id = mApp.server.queueMessage(AppHarness.LOGIN, "display", "https://www.example.org/report");
        FragmentManager fragments = mWelcome.getSupportFragmentManager();
        // The page appears only once the app has fetched the queued message, so it is polled for
        // rather than looked up at once.
        AppHarness.waitFor("the web page", () -> fragments.findFragmentByTag("WebDialog") != null);
        DialogFragment page = (DialogFragment) fragments.findFragmentByTag("WebDialog");
        assertEquals("https://www.example.org/report",
                shadowOf((android.webkit.WebView) page.requireView().findViewById(R.id.webView)).getLastLoadedUrl());
        // The app acknowledges a handled message with a "clear" request naming its id.
        mApp.waitForRequest("the message cleared", r -> "clear".equals(r.cmd) && String.valueOf(id).equals(r.param("message")));

        // Closing asks first: No keeps the page, Yes closes it
        page.requireView().findViewById(R.id.cross).performClick();
        // The close question is a child of the page's own fragment manager, not the activity's.
        answer(page.getChildFragmentManager(), "WebDialogCloseConfirmDialog", "Close this page?", DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(fragments.findFragmentByTag("WebDialog"));
        page.requireView().findViewById(R.id.cross).performClick();
        answer(page.getChildFragmentManager(), "WebDialogCloseConfirmDialog", "Close this page?", DialogInterface.BUTTON_POSITIVE);
        assertNull(fragments.findFragmentByTag("WebDialog"));

        // Shown again, asked to close, then the screen rotated: Yes of the question shown again closes the page
        mApp.server.queueMessage(AppHarness.LOGIN, "display", "https://www.example.org/report");
        AppHarness.waitFor("the web page again", () -> fragments.findFragmentByTag("WebDialog") != null);
        ((DialogFragment) fragments.findFragmentByTag("WebDialog")).requireView().findViewById(R.id.cross).performClick();
        // Idling before the recreate lets the close question attach, so the recreate, standing in
        // for a rotation, has to restore it together with the page.
        shadowOf(Looper.getMainLooper()).idle();
        mWelcome.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the old activity is gone, so the restored fragments are looked up through
        // the current activity.
        FragmentManager rotated = ((WelcomeActivity) Utils.getCurrentActivity()).getSupportFragmentManager();
        page = (DialogFragment) rotated.findFragmentByTag("WebDialog");
        answer(page.getChildFragmentManager(), "WebDialogCloseConfirmDialog", "Close this page?", DialogInterface.BUTTON_POSITIVE);
        assertNull(rotated.findFragmentByTag("WebDialog"));
    }

    @Test
    public void coordsMessageAsksToSendTheLocation() {
        // Location off, as at a new start of the app
        GpsManager.sInstance = ReflectionHelpers.callConstructor(GpsManager.class);
        GpsManager.sInstance.setListener(mWelcome);
        int id = mApp.server.queueMessage(AppHarness.LOGIN, "coords", null);
        FragmentManager fragments = mWelcome.getSupportFragmentManager();
        AppHarness.waitFor("the question", () -> fragments.findFragmentByTag("ConfirmDialog") != null);
        answer(fragments, "ConfirmDialog", "Send your location?", DialogInterface.BUTTON_POSITIVE);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        location.setTime(System.currentTimeMillis());
        // The shadow location manager delivers this fix, stamped with the current time, to the
        // registered listeners once the user has said Yes.
        shadowOf(mApp.app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The latitude is compared as text, so the app must send it with these four decimals.
        mApp.waitForRequest("the coordinates", r -> "coords".equals(r.cmd) && "48.8566".equals(r.param("lat")));
        mApp.waitForRequest("the message cleared", r -> "clear".equals(r.cmd) && String.valueOf(id).equals(r.param("message")));
    }

    @Test
    public void lostBackOfficeIsShownAndReconnected() {
        mApp.server.setAvailable(false);
        AppHarness.waitForMessage(mWelcome, "Offline mode");
        // Logins sent so far are counted first, since only a login that comes after the server is
        // back shows a reconnection.
        int logins = count("login");
        mApp.server.setAvailable(true);
        AppHarness.waitForMessage(mWelcome, "Teldetor Visio is ready");
        AppHarness.waitFor("a new login", () -> count("login") > logins);
        // After reconnecting, the device report is expected to give the connection as wifi.
        mApp.waitForRequest("the connection type", r -> "device".equals(r.cmd) && "wifi".equals(r.param("connection")));
    }

    /**
     * Counts every request of a command that the server has received since the test began.
     */
    private int count(String cmd) {
        return (int) mApp.server.getReceived().stream().filter(r -> cmd.equals(r.cmd)).count();
    }

    /** Checks the question that a confirm dialog asks and presses one of its buttons. */
    private static void answer(FragmentManager fragments, String tag, String question, int button) {
        // Pending main-thread work runs first so the dialog exists; the second idle lets the
        // click's consequences, such as dismissal, happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(tag)).requireDialog();
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
