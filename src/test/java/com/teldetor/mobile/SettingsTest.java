/*
 * Checks that changes made on the preferences screen reach the app: every check box is toggled,
 * the endpoint is pointed at a second back-office server, and after returning to the welcome
 * screen the static Log and VideoCodec flags hold the new values and that server receives a
 * request. setUp starts the second server and tearDown stops it; tearDown also puts the static
 * flags back to their defaults, because they outlive the test.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);
    private BackOfficeServer mOtherServer;

    @Before
    public void setUp() throws Exception {
        // The second server starts with an empty account list in a fresh temporary folder, so
        // nothing from another test or from the harness's own server is shared.
        File folder = Files.createTempDirectory("backoffice").toFile();
        Files.writeString(new File(folder, "accounts.json").toPath(), "[]");
        mOtherServer = new BackOfficeServer(new File(folder, "accounts.json"), new File(folder, "uploads"));
        mOtherServer.start();
    }

    @After
    public void tearDown() {
        mOtherServer.stop();
        // Read by screens that later tests may start without the welcome screen
        Log.useCartMode = Log.useClickOnScreenPhoto = Log.useVerboseLogs = VideoCodec.sUseAndroidH264Encoder = false;
        Log.useDTLS = true;
    }

    /**
     * Each setting changed on the preferences screen is what the welcome screen reads on return;
     * the new endpoint is where the session's requests then go.
     */
    @Test
    public void settingsChangedOnTheScreenAreUsed() {
        WelcomeActivity welcome = mApp.signedIn();
        ((NavigationView) welcome.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_preferences, 0);
        SettingsActivity settings = (SettingsActivity) mApp.next(welcome).get();
        // The screen's list is filled through the main looper, so it is idled before the rows are
        // counted; otherwise the loop below could find no items.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(android.R.id.list);
        // Each check box is ticked (DTLS, on by default, is unticked); the endpoint is typed in its dialog
        for (int n = 0; n < list.getCount(); n++) {
            list.performItemClick(null, n, n);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the endpoint preference; the click loop above opened its dialog, and the
        // positive button saves the typed value before the screen is finished.
        EditTextPreference endpoint = (EditTextPreference) list.getItemAtPosition(0);
        endpoint.getEditText().setText(mOtherServer.getInternalEndpoint());
        ((AlertDialog) endpoint.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.finish();

        AppHarness.backTo(welcome);
        // The welcome screen only sends to the new endpoint if it read the saved setting on
        // return, so a polled wait for any received request proves the endpoint took effect.
        AppHarness.waitFor("a request to the new endpoint", () -> !mOtherServer.getReceived().isEmpty());
        assertTrue(Log.useCartMode);
        assertTrue(Log.useClickOnScreenPhoto);
        assertTrue(Log.useVerboseLogs);
        assertFalse(Log.useDTLS);
        assertTrue(VideoCodec.sUseAndroidH264Encoder);
    }
}
