/*
 * Tests that photos left in a whiteboard batch by an earlier offline session are sent during the
 * next answered call, newest first, each with its own progress dialog, and deleted once sent. A
 * photo taken afterwards in that call goes into a new batch marked for the whiteboard with no
 * e-mail list. A camera registered before each test and cleared after it lets the camera screen
 * open.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class OfflinePhotosTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Before
    public void setUp() throws Exception {
        // A default CameraInfo at index 0 gives the camera screen a camera; tearDown clears it so
        // later tests start with none.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void whiteboardPhotosAreSentOneByOneInTheNextCall() throws Exception {
        // Photos of a whiteboard batch left by an offline session; the account sends them by whiteboard.
        mApp.server.setAccountField(AppHarness.LOGIN, "offline_use_whiteboard", true);
        File batch = new File(Log.getBatchDirectory(Utils.getNewBatchId()));
        // The empty whiteboard.txt is the same marker the new batch is checked for at the end.
        Files.writeString(new File(batch, "whiteboard.txt").toPath(), "");
        File older = new File(batch, "1.jpg"), newer = new File(batch, "2.jpg");
        Files.write(older.toPath(), new byte[40000]);
        Files.write(newer.toPath(), new byte[20000]);
        // older is set 60 s before newer, and sizes differ (40000 and 20000 bytes), so the order
        // of the progress maxima below shows which was sent first.
        older.setLastModified(newer.lastModified() - 60000);
        WelcomeActivity welcome = mApp.acceptLicence();
        mApp.signIn(welcome);

        // An incoming call answered
        ShadowVisioClientNative.raiseIncomingCall(new Contact("jean.dupont@example.org", "Jean Dupont", "Team", null, null, null, null, 0));
        AnswerButton answer = welcome.findViewById(R.id.reply);
        AppHarness.waitFor("the call", answer::isCalled);
        answer.performClick();
        AppHarness.waitFor("the camera screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        CameraActivity camera = (CameraActivity) mApp.open(welcome).get();
        SurfaceHolder input = ((SurfaceView) camera.findViewById(R.id.input_surface)).getHolder();
        // The fake holder does not create a surface by itself, so its callbacks are told the
        // surface exists and the camera screen can start.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) input).getCallbacks()) {
            callback.surfaceCreated(input);
        }
        CameraPhotoButton photo = camera.findViewById(R.id.photo);
        // mWaiting true means the button is set to send the pending photos instead of taking a new
        // one.
        assertTrue(ReflectionHelpers.getField(photo, "mWaiting"));

        // The photo button sends them, the newest first, each with its progress, and deletes them.
        photo.performClick();
        AppHarness.waitFor("the photos sent", () -> !older.exists() && !newer.exists());
        List<Integer> sizes = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                // Each dialog's max is one file's size, so the list records the send order; each
                // dialog must close before the next is read.
                sizes.add(((ProgressDialog) dialog).getMax());
                AppHarness.waitFor("the progress closed", () -> !dialog.isShowing());
            }
        }
        // 20000 first: the newer photo is sent before the older one.
        assertEquals(List.of(20000, 40000), sizes);
        assertFalse(ReflectionHelpers.getField(photo, "mWaiting"));

        // A photo of this call has no recipient either: its batch waits for the whiteboard of a later call.
        photo.performClick();
        AppHarness.waitFor("the capture screen", () -> shadowOf(camera).peekNextStartedActivity() != null);
        CaptureActivity capture = (CaptureActivity) mApp.open(camera).get();
        capture.findViewById(R.id.send_batch).performClick();
        AppHarness.back(camera, capture);
        // getCurrentBatch names the batch the capture went into, which is not the one just sent.
        File made = new File(Log.getBatchDirectory(WebClient.sInstance.getCurrentBatch()));
        assertTrue(new File(made, "whiteboard.txt").exists());
        assertFalse(new File(made, "emails.txt").exists());
    }
}
