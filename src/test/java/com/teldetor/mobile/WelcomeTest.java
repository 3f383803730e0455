/*
 * Robolectric tests that drive WelcomeActivity through an AppHarness. They cover the permission
 * requests made after the licence is accepted, the rationale dialog for permissions refused
 * before, and the status message as the visio connection and the harness back-office come and go.
 * They also cover the ringtone player made on each return to the screen and the navigation
 * drawer's entries. Each test builds its own harness in mApp, and tearDown closes it, so every
 * test must assign mApp. Started screens are read from the Robolectric activity shadow, while
 * waits on background work go through AppHarness.waitFor.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private static final String[] ALL = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private AppHarness mApp;

    @After
    public void tearDown() {
        mApp.close();
    }

    /**
     * Polls until the next started intent names a component. Each poll that peeks a componentless
     * intent pops it with getNextStartedActivity, which returns that non-null intent, so the
     * condition stays false and the next poll looks at the following intent. The intent that is
     * finally found is consumed, so a later call sees the screen started after it.
     */
    private static String startedClass(Activity from) {
        // The permission requests are started activities too, with no component.
        AppHarness.waitFor("a started screen", () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            return intent != null && (intent.getComponent() != null || shadowOf(from).getNextStartedActivity() == null);
        });
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Every permission is asked for; a refused one is not asked again, and the login screen opens. */
    @Test
    public void asksPermissionsThenGoesOnWithoutRefusedOnes() throws Exception {
        mApp = new AppHarness(false);
        WelcomeActivity welcome = mApp.acceptLicence();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertArrayEquals(ALL, request.requestedPermissions);
        assertEquals(WelcomeActivity.REQUEST_ALL_PERMISSIONS, request.requestCode);

        // An int array starts at 0, which is PERMISSION_GRANTED, so only index 2 (camera) is
        // refused here.
        int[] results = new int[ALL.length];
        results[2] = PackageManager.PERMISSION_DENIED;
        // The shadow grants are needed as well as the result array, because the activity's later
        // permission checks read the package state and not the array.
        shadowOf(mApp.app).grantPermissions(ALL[0], ALL[1], ALL[3], ALL[4], ALL[5]);
        welcome.onRequestPermissionsResult(request.requestCode, ALL, results);
        assertEquals(LoginActivity.class.getName(), startedClass(welcome));
        // The same request object means no second request was made for the refused camera.
        assertTrue(request == shadowOf(welcome).getLastRequestedPermission());
        // Both location permissions were granted above, and Log.useGps reflects that.
        assertTrue(Log.useGps);
    }

    /** Permissions refused before are explained first; OK asks for them again. */
    @Test
    public void explainsPermissionsRefusedBefore() throws Exception {
        mApp = new AppHarness(false);
        shadowOf(mApp.app).grantPermissions(ALL[0], ALL[1], ALL[3]);
        shadowOf(mApp.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(mApp.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        shadowOf(mApp.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        WelcomeActivity welcome = mApp.acceptLicence();
        // No request has been made yet: the explanation dialog has to be accepted first.
        assertNull(shadowOf(welcome).getLastRequestedPermission());
        DialogFragment dialog = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("The application needs these permissions:\n\n- camera, to send video and photos\n- location, to send where photos are taken",
                ((TextView) dialog.requireView().findViewById(R.id.message)).getText().toString());

        dialog.requireView().findViewById(R.id.ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertArrayEquals(new String[] {ALL[2], ALL[4], ALL[5]}, request.requestedPermissions);
        // -1 is PERMISSION_DENIED. Even with all three refused, the activity still moves on to the
        // login screen.
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1, -1});
        assertEquals(LoginActivity.class.getName(), startedClass(welcome));
    }

    /** The status message: connecting, ready, connection lost, then offline while the back-office is away. */
    @Test
    public void statusMessageFollowsTheConnection() throws Exception {
        mApp = new AppHarness(true);
        WelcomeActivity welcome = mApp.acceptLicence();
        TextView message = welcome.findViewById(R.id.message);
        List<String> shown = new ArrayList<>();
        message.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        AppHarness.waitFor("the login screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent request = shadowOf(welcome).peekNextStartedActivity();
        LoginActivity login = (LoginActivity) mApp.next(welcome).get();
        AppHarness.signIn(welcome, login, AppHarness.LOGIN, "secret");
        shadowOf(welcome).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        AppHarness.waitFor("the ready message", () -> message.getText().toString().equals("Teldetor Visio is ready. Press the button to call."));
        assertTrue(shown.toString(), shown.contains("Connecting to Teldetor Visio…"));

        // The visio connection is lost: shown on return to the screen, before the back-office is checked again
        ShadowVisioClientNative.loseConnection();
        // This busy-waits with no timeout until the client has noticed the lost connection. The
        // message updates only on return to the screen, not while the activity sits in front.
        while (!VisioClient.sInstance.isConnectionLost()) {
            Thread.sleep(10);
        }
        AppHarness.backTo(welcome);
        assertEquals("Connection to the visio server lost. You can still call.", message.getText().toString());
        // With the back-office answering 503, the next check changes the text from "connection
        // lost" to the offline message.
        mApp.server.setAvailable(false);
        AppHarness.waitFor("the offline message", () -> message.getText().toString().equals(
                "Offline mode: press the button to start a session.\n\nSupport: 01 23 45 67 89, support@example.com"));
    }

    /** Each return to the screen after sign-in makes a new ringtone player: the earlier one is released. */
    @Test
    public void returnToTheScreenReleasesTheEarlierRingtonePlayer() {
        // Every data source gets empty media info, so the shadow player can be set up without real
        // audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        mApp = new AppHarness(true);
        WelcomeActivity welcome = mApp.signedIn();
        // The player is a private field, read by reflection. It appears only after sign-in, so the
        // test waits for it.
        AppHarness.waitFor("the player", () -> ReflectionHelpers.getField(welcome, "mMediaPlayer") != null);
        MediaPlayer first = ReflectionHelpers.getField(welcome, "mMediaPlayer");
        // Starting the first player shows that a player that is playing is still ended when the
        // screen is re-entered.
        first.start();
        AppHarness.backTo(welcome);
        AppHarness.waitFor("a new player", () -> ReflectionHelpers.getField(welcome, "mMediaPlayer") != first);
        // END is the state ShadowMediaPlayer records after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // A ring goes on in the new player
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(welcome, "mMediaPlayer")).isPlaying());
    }

    /** The drawer: gallery only with received files, each entry opens its screen, quit closes the app. */
    @Test
    public void drawerMenuOpensEachScreen() throws Exception {
        mApp = new AppHarness(true);
        WelcomeActivity welcome = mApp.acceptLicence();
        assertEquals(LoginActivity.class.getName(), startedClass(welcome));
        DrawerLayout drawer = welcome.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) welcome.findViewById(R.id.nav_view)).getMenu();
        welcome.findViewById(R.id.menu).performClick();
        // The drawer slides in as the screen is drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        welcome.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
        // With no received file the gallery entry is hidden. Writing one file and opening the menu
        // again shows it, so visibility is worked out each time the menu button is pressed.
        assertFalse(menu.findItem(R.id.menu_gallery).isVisible());
        Files.write(new File(Log.receivedFilesDirectory, "received.jpg").toPath(), new byte[] {1});
        welcome.findViewById(R.id.menu).performClick();
        assertTrue(menu.findItem(R.id.menu_gallery).isVisible());

        // items and screens are parallel arrays: entry n must start screens[n].
        // performIdentifierAction returns true only if the item was handled.
        int[] items = {R.id.menu_connect, R.id.menu_contacts, R.id.menu_gallery, R.id.menu_preferences, R.id.menu_privacy_policy, R.id.menu_about};
        Class<?>[] screens = {LoginActivity.class, ContactsActivity.class, GalleryActivity.class, SettingsActivity.class,
                PrivacyPolicyActivity.class, AboutActivity.class};
        for (int n = 0; n < items.length; n++) {
            assertTrue(menu.performIdentifierAction(items[n], 0));
            assertEquals(screens[n].getName(), startedClass(welcome));
        }
        // This is checked before quitting, so that finishing can only come from the quit entry.
        assertFalse(welcome.isFinishing());
        menu.performIdentifierAction(R.id.menu_quit, 0);
        // Closing ends in System.exit through the visio engine's handler
        VisioClient.sInstance.setHandler(null);
        assertTrue(welcome.isFinishing());
    }
}
