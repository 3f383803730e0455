/*
 * Robolectric tests of calls started from the welcome screen: choosing contacts, answering an
 * incoming call, the video screen's reaction to remote commands, layouts of remote videos, hang-up
 * timing, camera backends and audio failure. setUp installs cameras, lets the shadow media player
 * play any source while keeping the last created player in mPlayer, and seeds the visio client's
 * directory with two logged-in contacts; tearDown stops the shared audio client and removes the
 * cameras. The helpers chain into one flow: ring raises a call and taps answer, showCamera waits
 * for the welcome screen to start the next activity and opens it with its surfaces, and hangUp
 * long-presses hang-up and goes back. Checks read layout params, recorded back-office requests and
 * private fields of the camera and audio singletons.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 5 to 7: an outgoing call from the contact choice, an incoming call, and the video call
 * screen, from the launcher with the back-office and visio stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CallTest {
    /**
     * JEAN is expected in the first video slot of a multi-party call; PAUL and MARIE are the two
     * directory contacts seeded in setUp.
     */
    private static final String JEAN = "jean.dupont@example.org";
    private static final String PAUL = "paul.durand@example.org";
    private static final String MARIE = "marie.leroy@example.org";

    @Rule
    public final AppHarness mApp = new AppHarness(true);
    private MediaPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        // Cameras must exist before any camera screen opens; tearDown removes them again.
        AppHarness.addCameras();
        // Robolectric's player plays any sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The create listener keeps the most recently created player, which the ringing checks
        // read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
        // The third argument is the folder, so the directory yields the groups Cardiology and
        // Nurses.
        ShadowVisioClientNative.setContacts(
                new Contact(PAUL, "Paul Durand", "Cardiology", PAUL, "0611111111", "Cardiologist", "", Contact.STATUS_LOGGEDIN),
                new Contact(MARIE, "Marie Leroy", "Nurses", MARIE, "0622222222", "Nurse", "", Contact.STATUS_LOGGEDIN));
    }

    @After
    public void tearDown() {
        // The audio client is a static singleton, so it is stopped to keep one test's audio from
        // running into the next.
        AudioClient.sInstance.stop();
        AppHarness.removeCameras();
    }

    @Test
    public void outgoingCallToCheckedContactsOrOfflineSessionForEmail() {
        // A contact stored locally before the screen opens makes a third group, "Local contacts",
        // after the directory folders.
        ContactsHelper local = new ContactsHelper(mApp.app);
        local.addContact(new Contact("", "Alice Martin", "", "alice.martin@example.org", "0633333333", "", "", Contact.STATUS_LOGGEDIN));
        local.closeDatabase();
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();

        ActivityController<CallContactsActivity> contacts = callContacts(welcome);
        ExpandableListView list = contacts.get().findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals("[Cardiology, Nurses, Local contacts]", groups(adapter));
        Button call = contacts.get().findViewById(R.id.call);
        // Call stays disabled until at least one contact is checked.
        assertFalse(call.isEnabled());
        // The search keeps the folders with a match, opened
        EditText search = contacts.get().findViewById(R.id.search);
        // Worked case: "nurse" leaves only the Nurses group, opened, so child (0, 0) is the nurse;
        // clearing the search restores 3 groups, and opening group 0 and tapping its first child
        // checks the cardiologist too, leaving two checked contacts.
        search.setText("nurse");
        AppHarness.waitFor("the search", () -> adapter.getGroupCount() == 1);
        tap(list, ExpandableListView.getPackedPositionForChild(0, 0));
        search.setText("");
        AppHarness.waitFor("all contacts", () -> adapter.getGroupCount() == 3);
        tap(list, ExpandableListView.getPackedPositionForGroup(0));
        tap(list, ExpandableListView.getPackedPositionForChild(0, 0));
        assertTrue(call.isEnabled() && contacts.get().findViewById(R.id.send_email).isEnabled());

        // Call: the link of the session is mailed to them, and the back-office's contact is called too
        call.performClick();
        AppHarness.back(contacts, welcome);
        ActivityController<CameraActivity> camera = showCamera(welcome);
        VideoCodec videos = VisioClient.sInstance.getVideoCodec();
        // The session's video slots hold JEAN, then the two checked contacts in order.
        assertEquals(JEAN + PAUL + MARIE, videos.getLoginForPos(0) + videos.getLoginForPos(1) + videos.getLoginForPos(2));
        // The emails[] parameter lists both checked contacts, to whom the session link is mailed.
        assertEquals(List.of(PAUL, MARIE), received("email_rtmp_link").params.get("emails[]"));
        hangUp(camera, welcome);

        // Send email: a session of one's own, the sent video filling the screen
        contacts = callContacts(welcome);
        tap(contacts.get().findViewById(android.R.id.list), ExpandableListView.getPackedPositionForGroup(0));
        tap(contacts.get().findViewById(android.R.id.list), ExpandableListView.getPackedPositionForChild(0, 0));
        View email = contacts.get().findViewById(R.id.send_email);
        assertTrue(email.isEnabled());
        email.performClick();
        AppHarness.back(contacts, welcome);
        camera = showCamera(welcome);
        assertTrue(CameraActivity.sOfflineMode);
        assertTrue(VisioClient.sInstance.canCall());
        // Left 0, top 0 and -1 for width and height, which is MATCH_PARENT, so the sent video
        // fills the screen.
        assertEquals("0,0,-1,-1", layout(camera.get().findViewById(R.id.input_view)));
        // Still a single email_rtmp_link request overall: the session opened by Send email sends
        // none.
        assertEquals(1, mApp.server.getReceived().stream().filter(r -> "email_rtmp_link".equals(r.cmd)).count());
        hangUp(camera, welcome);
    }

    @Test
    public void incomingCallRingsIsAnsweredAndHungUp() {
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();
        ShadowVisioClientNative.raiseIncomingCall(new Contact(PAUL, "Paul Durand", "Cardiology", PAUL, null, null, null, 0));
        AnswerButton reply = welcome.get().findViewById(R.id.reply);
        AppHarness.waitFor("the ringing", () -> mPlayer.isPlaying());
        // The ringing uses the incomingcall raw resource, and the answer button shows the
        // state_called drawable state while the call waits.
        assertEquals(R.raw.incomingcall, shadowOf(mPlayer).getSourceResId());
        assertTrue(Arrays.stream(reply.getDrawableState()).anyMatch(state -> state == R.attr.state_called));

        reply.performClick();
        // Answering stops the ringtone at once, before the camera screen opens.
        assertFalse(mPlayer.isPlaying());
        ActivityController<CameraActivity> camera = showCamera(welcome);
        // The caller's video takes the screen
        AppHarness.waitFor("the caller's video", () -> camera.get().findViewById(R.id.output_view1).getLayoutParams().width > 0);
        assertEquals(PAUL, VisioClient.sInstance.getVideoCodec().getLoginForPos(0));

        hangUp(camera, welcome);
        assertFalse(reply.isCalled());
        assertFalse(mPlayer.isPlaying());
        // The call ended in time: the hang-up timeout leaves the connection
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(VisioClient.sInstance.isConnected());
    }

    @Test
    public void videoCallScreenFollowsTheRemoteCommands() throws Exception {
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();
        CameraActivity camera = answer(welcome).get();
        // The wrapper's private camera is read by reflection to check the preview on its shadow.
        Camera device = ReflectionHelpers.getField(CameraWrapper.sInstance, "mCamera");
        assertTrue(shadowOf(device).isPreviewing());
        assertEquals(((android.view.SurfaceView) camera.findViewById(R.id.input_surface)).getHolder(), shadowOf(device).getPreviewDisplay());
        CheckBox flash = camera.findViewById(R.id.flash);
        CheckBox switchCamera = camera.findViewById(R.id.switch_camera);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        AppHarness.waitFor("the speaker", () -> camera.findViewById(R.id.speaker).getVisibility() == View.VISIBLE);

        // Camera 0's parameters are polled below as the remote commands change them.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // A zoom command's argument is the zoom level: 4 here, back to 0 after a reset.
        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_ZOOM, 4);
        AppHarness.waitFor("the zoom", () -> parameters.getZoom() == 4);
        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_RESET, 0);
        AppHarness.waitFor("no zoom", () -> parameters.getZoom() == 0);
        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_FLASH, 0);
        AppHarness.waitFor("the flash", flash::isChecked);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, parameters.getFlashMode());
        // A photo command starts CaptureActivity with the picture bytes in the "data" extra.
        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_PHOTO, 3);
        AppHarness.waitFor("the photo", () -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent photo = shadowOf(camera).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), photo.getComponent().getClassName());
        assertNotNull(photo.getByteArrayExtra("data"));
        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_SWITCH_CAMERA, 0);
        AppHarness.waitFor("the front camera", switchCamera::isChecked);
        // Switching makes camera "1", the second camera, current.
        assertEquals("1", CameraWrapper.sInstance.getCameraId());

        // A file received in the session: the gallery button opens the gallery
        View gallery = camera.findViewById(R.id.gallery);
        assertEquals(View.GONE, gallery.getVisibility());
        // The received file lands in Log.receivedFilesDirectory, and its arrival reveals the
        // gallery button.
        ShadowVisioClientNative.receiveFile("report.pdf", new byte[] {'%', 'P', 'D', 'F'});
        AppHarness.waitFor("the gallery button", () -> gallery.getVisibility() == View.VISIBLE);
        assertArrayEquals(new String[] {"report.pdf"}, new java.io.File(Log.receivedFilesDirectory).list());
        gallery.performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // Outside cart mode a volume key is the volume's
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // A volume key starts no activity while cart mode is off.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void cartModeTakesAPhotoWithAVolumeKeyAndShowsNoOtherVideo() {
        // commit writes the setting synchronously, so the screens opened next read it.
        PreferenceManager.getDefaultSharedPreferences(mApp.app).edit().putBoolean("preference_cart_mode", true).commit();
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();
        CameraActivity camera = answer(welcome).get();
        // In cart mode no remote video is used and the switch button is hidden, while a volume key
        // takes a photo.
        assertEquals(0, VisioClient.sInstance.getVideoCodec().getUsedVideoCount());
        assertEquals(View.GONE, camera.findViewById(R.id.switch_camera).getVisibility());
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppHarness.waitFor("the photo", () -> shadowOf(camera).peekNextStartedActivity() != null);
        assertEquals(CaptureActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void remoteVideosAreLaidOutByTheirNumber() {
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();
        List<String> logins = List.of(PAUL, MARIE, "luc.petit@example.org", "anne.roux@example.org");
        // The main area is 640x480, the side column 160 wide in rows of 120
        String[] layouts = {
                "640,360,160,120 0,0,640,480",
                "640,360,160,120 0,0,320,240 320,0,320,240",
                "640,360,160,120 0,0,320,240 320,0,320,240 160,240,320,240",
                "640,360,160,120 0,0,320,240 320,0,320,240 0,240,320,240 320,240,320,240"};
        for (int n = 1; n <= 4; n++) {
            ActivityController<CameraActivity> camera;
            if (n == 1) {
                // The back camera's video takes the screen, the caller's on the side, till the front camera
                camera = answer(welcome);
                CameraActivity first = camera.get();
                // Before the switch the back camera's video fills the main area and the caller's
                // is at 640,0 in the column; after it the layout is the first expected row.
                AppHarness.waitFor("the caller's video", () -> "0,0,640,480 640,0,160,120".equals(layout(first, 1)));
                camera.get().findViewById(R.id.switch_camera).performClick();
            } else {
                // From two videos on, a multi-party call to the first n logins is started.
                VisioClient.sInstance.callMulti(new ArrayList<>(logins.subList(0, n)));
                camera = showCamera(welcome);
            }
            assertEquals(layouts[n - 1], layout(camera.get(), n));
            if (n == 2) {
                // A long press puts a video in front, the others on the side
                camera.get().findViewById(R.id.output_view2).performLongClick();
                // The long-pressed second video takes the main area, and the first moves into the
                // column at 640,0.
                assertEquals("640,360,160,120 640,0,160,120 0,0,640,480", layout(camera.get(), 2));
            }
            // Each round hangs up and returns to the welcome screen, so the next one starts from
            // the same state.
            hangUp(camera, welcome);
        }
    }

    @Test
    public void hangUpWithNoAnswerDisconnectsAfterTenSeconds() {
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();
        CameraActivity camera = answer(welcome).get();
        // The visio server forgets the session: hanging up gets no answer
        ShadowVisioClientNative.reset();
        camera.findViewById(R.id.hangup).performLongClick();
        // Nine seconds leave the client connected and one more disconnects it, which places the
        // timeout at ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(VisioClient.sInstance.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(VisioClient.sInstance.isConnected());
        assertFalse(VisioClient.sInstance.isIsInitialized());
    }

    @Test
    public void cameraIsCamera2BySetting() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera is given two 640x480 output formats, a flash and a 640x480 active array, the
        // crop a zoom reset must return to.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).addOutputSize(0x21, new Size(640, 480)).build());
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadowOf(mApp.app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // This setting makes the app build Camera2Wrapper instead of the older wrapper.
        PreferenceManager.getDefaultSharedPreferences(mApp.app).edit().putBoolean("preference_use_camera2", true).commit();
        ActivityController<WelcomeActivity> welcome = mApp.signedInScreen();
        assertTrue(CameraWrapper.sInstance instanceof Camera2Wrapper);

        // In a call the preview starts once the camera is open, and the flash follows its check box
        CameraActivity camera = answer(welcome).get();
        // The private capture session is set only once the camera has opened and the preview is
        // configured.
        AppHarness.waitFor("the preview", () -> ReflectionHelpers.getField(CameraWrapper.sInstance, "mCaptureSession") != null);
        camera.findViewById(R.id.flash).performClick();
        assertTrue(CameraWrapper.sInstance.getFlash());
        // A zoom reset shows the whole sensor
        CameraWrapper.sInstance.resetZoom();
        CaptureRequest.Builder request = ReflectionHelpers.getField(CameraWrapper.sInstance, "mPreviewRequestBuilder");
        assertEquals(new Rect(0, 0, 640, 480), request.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void audioThatFailsToPlayStopsRecording() {
        shadowOf(mApp.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioClient.sInstance.setContext(mApp.app);
        AudioClient.sInstance.setAudioType(AudioClient.AUDIO_MCU);
        // The shadow audio track throws on play, so start fails; the test then checks no recording
        // thread is left and the audio mode is back to normal.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        assertFalse(AudioClient.sInstance.start());
        AudioClient.sInstance.setAudioType(AudioClient.AUDIO_NONE);
        assertNull(ReflectionHelpers.getField(AudioClient.sInstance, "mAudioRecordThread"));
        assertEquals(AudioManager.MODE_NORMAL, mApp.app.getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void cameraIsFakeWithoutPermission() {
        shadowOf(mApp.app).denyPermissions(Manifest.permission.CAMERA);
        WelcomeActivity refused = mApp.acceptLicence();
        // Every permission the app asked for is answered as denied through the activity's result
        // callback.
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        refused.onRequestPermissionsResult(WelcomeActivity.REQUEST_ALL_PERMISSIONS, asked, denied);
        // The permission request was the first screen started
        shadowOf(refused).getNextStartedActivity();
        AppHarness.waitFor("the login screen", () -> shadowOf(refused).peekNextStartedActivity() != null);
        assertTrue(CameraWrapper.sInstance instanceof FakeCameraWrapper);

        // In a call the others' videos are still set up, without flash or switch
        mApp.signIn(refused);
        ring(refused);
        AppHarness.waitFor("the camera screen", () -> shadowOf(refused).peekNextStartedActivity() != null);
        CameraActivity camera = (CameraActivity) mApp.open(refused).get();
        AppHarness.createSurfaces(camera.getWindow().getDecorView());
        assertFalse(camera.findViewById(R.id.flash).isShown() || camera.findViewById(R.id.switch_camera).isShown());
        // Without a camera the sent video's codec parameters are still set up.
        assertNotNull(VisioClient.sInstance.getVideoCodec().getParametersInput());
    }

    /**
     * With no call waiting, tapping the answer button opens the contact choice; the helper waits
     * until its list has an adapter.
     */
    private ActivityController<CallContactsActivity> callContacts(ActivityController<WelcomeActivity> welcome) {
        welcome.get().findViewById(R.id.reply).performClick();
        ActivityController<CallContactsActivity> contacts = mApp.open(welcome);
        ExpandableListView list = contacts.get().findViewById(android.R.id.list);
        AppHarness.waitFor("the contacts", () -> list.getExpandableListAdapter() != null);
        return contacts;
    }

    /** The user answers a call of Paul. */
    private ActivityController<CameraActivity> answer(ActivityController<WelcomeActivity> welcome) {
        ring(welcome.get());
        return showCamera(welcome);
    }

    /** Paul calls and the user taps the answer button. */
    private static void ring(WelcomeActivity welcome) {
        ShadowVisioClientNative.raiseIncomingCall(new Contact(PAUL, "Paul Durand", "Cardiology", PAUL, null, null, null, 0));
        AnswerButton reply = welcome.findViewById(R.id.reply);
        AppHarness.waitFor("the call", reply::isCalled);
        reply.performClick();
    }

    /**
     * The welcome screen starts the camera screen asynchronously, so the started intent is polled
     * for before it is opened and its surfaces created.
     */
    private ActivityController<CameraActivity> showCamera(ActivityController<WelcomeActivity> welcome) {
        AppHarness.waitFor("the camera screen", () -> shadowOf(welcome.get()).peekNextStartedActivity() != null);
        ActivityController<CameraActivity> camera = mApp.open(welcome);
        AppHarness.createSurfaces(camera.get().getWindow().getDecorView());
        return camera;
    }

    /**
     * A long press is what hangs up; the helper waits for the screen to finish before going back.
     */
    private static void hangUp(ActivityController<CameraActivity> camera, ActivityController<WelcomeActivity> welcome) {
        camera.get().findViewById(R.id.hangup).performLongClick();
        AppHarness.waitFor("the end of the call", () -> camera.get().isFinishing());
        AppHarness.back(camera, welcome);
    }

    /** The back-office's last request of this command, once it comes. */
    private BackOfficeServer.Received received(String cmd) {
        // A one-element array lets the lambda store the match; the scan keeps overwriting it, so
        // the last matching request is returned.
        BackOfficeServer.Received[] last = new BackOfficeServer.Received[1];
        AppHarness.waitFor(cmd, () -> {
            mApp.server.getReceived().stream().filter(r -> cmd.equals(r.cmd)).forEach(r -> last[0] = r);
            return last[0] != null;
        });
        return last[0];
    }

    /**
     * Lists the group names in adapter order, as List.toString prints them.
     */
    private static String groups(ExpandableListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.add(((Folder) adapter.getGroup(i)).getName());
        }
        return names.toString();
    }

    /** Taps the middle of the row of a folder or a contact. */
    private static void tap(ExpandableListView list, long packedPosition) {
        // Pending work runs first so the list has laid out its rows.
        ShadowLooper.idleMainLooper();
        // The flat position minus the first visible one gives the row's index among the list's
        // child views.
        View row = list.getChildAt(list.getFlatListPosition(packedPosition) - list.getFirstVisiblePosition());
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets the tap's click handling and any delayed work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Left, top, width and height of the sent video, then of the n remote ones. */
    private static String layout(Activity camera, int n) {
        StringBuilder text = new StringBuilder(layout(camera.findViewById(R.id.input_view)));
        for (int i = 1; i <= n; i++) {
            // Each remote view is found by the resource name output_view1, output_view2 and so on.
            text.append(' ').append(layout(camera.findViewById(camera.getResources().getIdentifier("output_view" + i, "id", camera.getPackageName()))));
        }
        return text.toString();
    }

    private static String layout(View view) {
        // The views are placed by the left and top margins of their RelativeLayout params, so
        // these plus width and height describe the layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height;
    }
}
