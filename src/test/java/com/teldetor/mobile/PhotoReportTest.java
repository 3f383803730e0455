/*
 * End-to-end tests of photo reports: during a call each photo opens CaptureActivity, where it is
 * kept with comments, rejected, or kept with the batch sent, which ends the call; back on the
 * welcome screen the batch is uploaded to the fake back-office, e-mailed to the call's contact and
 * deleted. The second test seeds batches on disk and partial server copies to check that uploads
 * resume where the server's copy ends, resend a file whose copy differs, and leave a batch with no
 * recipient alone. call and takePhoto drive the screens, and uploaded maps a batch file to where
 * the fake server keeps it.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PhotoReportTest {
    private static final String JEAN = "jean.dupont@example.org";
    private static final String BERNARD = "dr.bernard@example.org";
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at index 0; tearDown clears it and empties the contacts of
        // ShadowVisioClientNative so the next test starts with neither.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        ShadowVisioClientNative.setContacts();
    }

    @Test
    public void photosOfACallAreSentAsABatchWithTheirComments() throws Exception {
        // The server asks for the location, the user agrees, and the device has a fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // Stored as the last known GPS fix so that agreeing to the location question sends it and
        // the photos taken later carry it.
        shadowOf(mApp.app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        WelcomeActivity welcome = mApp.acceptLicence();
        mApp.signIn(welcome);
        mApp.server.queueMessage(AppHarness.LOGIN, "coords", null);
        AppHarness.waitFor("the location question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the coords message so the location is known before any photo is taken.
        AppHarness.waitFor("the location sent", () -> !mApp.received("coords").isEmpty());

        // A call to a contact with an e-mail address
        CameraActivity camera = call(welcome, JEAN);

        // A photo kept with comments, one rejected, one sent with the batch: the comments stay for each.
        CaptureActivity capture = takePhoto(camera);
        ImageView photo = capture.findViewById(R.id.photo);
        AppHarness.waitFor("the photo shown", () -> photo.getDrawable() != null);
        ((EditText) capture.findViewById(R.id.comments)).setText("Crack in the north wall");
        capture.findViewById(R.id.take_another_photo).performClick();
        // Delivers the capture screen's close back to the camera screen so the next photo can be
        // taken.
        AppHarness.back(camera, capture);
        for (int button : new int[] {R.id.reject, R.id.send_batch}) {
            capture = takePhoto(camera);
            // The comment typed for the first photo must still fill the field for the next two,
            // one rejected and one sent.
            assertEquals("Crack in the north wall", ((EditText) capture.findViewById(R.id.comments)).getText().toString());
            capture.findViewById(button).performClick();
            AppHarness.back(camera, capture);
        }
        // send_batch ends the call, which finishes the camera screen.
        AppHarness.waitFor("the call ended", camera::isFinishing);

        File batch = new File(Log.getBatchDirectory(WebClient.sInstance.getCurrentBatch()));
        String[] files = batch.list();
        Arrays.sort(files);
        assertEquals(6, files.length);
        // Sorted, digit names come before letters, so the two photos with thirteen-digit names
        // lead and the two named text files are last; the rejected photo is not there.
        assertTrue(files[0].matches("\\d{13}\\.jpg") && files[2].matches("\\d{13}\\.jpg"));
        assertEquals(files[0] + ".txt", files[1]);
        assertEquals(Arrays.asList("comments.txt", "emails.txt"), Arrays.asList(files).subList(4, 6));
        // The first photo's .txt holds the fix as query parameters, latitude then longitude.
        assertTrue(read(batch, files[1]).startsWith("&lat=48.8584&long=2.2945&time="));
        assertTrue(read(batch, "emails.txt").endsWith("&email=jean.dupont%40example.org"));
        assertEquals("Crack in the north wall", read(batch, "comments.txt"));
        // The second photo carries the same latitude in its EXIF, to within 1e-6.
        assertEquals(48.8584, new ExifInterface(new File(batch, files[2]).getPath()).getLatLong()[0], 1e-6);
        byte[] jpeg = Files.readAllBytes(new File(batch, files[0]).toPath());
        // The two photos plus comments.txt: the bytes the upload progress must count as its
        // maximum.
        long total = jpeg.length + new File(batch, files[2]).length() + new File(batch, "comments.txt").length();

        // Back on the welcome screen the batch is uploaded, e-mailed, then deleted.
        AppHarness.back(welcome, camera);
        // Leaving the camera screen starts the upload; the batch folder is deleted only after it
        // and the e-mail.
        AppHarness.waitFor("the batch sent", () -> !batch.exists());
        assertArrayEquals(jpeg, Files.readAllBytes(uploaded(batch.getName(), files[0]).toPath()));
        assertEquals("Crack in the north wall", Files.readString(uploaded(batch.getName(), "comments.txt").toPath()));
        BackOfficeServer.Received email = mApp.received("email_batch").get(0);
        assertEquals(batch.getName(), email.param("batch"));
        assertEquals(JEAN, email.param("email"));
        // The latest dialog is the upload progress, closed once done.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(total, progress.getMax());
        assertFalse(progress.isShowing());

        // The report of a next call has a batch of its own, e-mailed to that call's contact only.
        camera = call(welcome, BERNARD);
        capture = takePhoto(camera);
        capture.findViewById(R.id.send_batch).performClick();
        AppHarness.back(camera, capture);
        AppHarness.waitFor("the second call ended", camera::isFinishing);
        AppHarness.back(welcome, camera);
        AppHarness.waitFor("the second batch e-mailed", () -> mApp.received("email_batch").size() == 2);
        email = mApp.received("email_batch").get(1);
        assertNotEquals(batch.getName(), email.param("batch"));
        assertEquals(BERNARD, email.param("email"));
        // The new batch holds one photo; the first batch still has its three uploaded files, the
        // ones counted in total.
        assertEquals(1, uploaded(email.param("batch"), "").list().length);
        assertEquals(3, uploaded(batch.getName(), "").list().length);
    }

    /** Calls the contact from the contact choice, as the answer button offers it, and shows the camera screen. */
    private CameraActivity call(WelcomeActivity welcome, String login) {
        // The contact choice then lists this one logged-in contact.
        ShadowVisioClientNative.setContacts(new Contact(login, login, "Team", login, null, null, null, Contact.STATUS_LOGGEDIN));
        welcome.findViewById(R.id.reply).performClick();
        CallContactsActivity contacts = (CallContactsActivity) mApp.open(welcome).get();
        ExpandableListView list = contacts.findViewById(android.R.id.list);
        AppHarness.waitFor("the contacts", () -> list.getExpandableListAdapter() != null);
        // Position 0 is the group header, which the first click expands; position 1 is then its
        // first child, the contact.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        contacts.findViewById(R.id.call).performClick();
        AppHarness.back(welcome, contacts);
        // The call starts asynchronously, so the camera screen is polled for before it is opened.
        AppHarness.waitFor("the camera screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        CameraActivity camera = (CameraActivity) mApp.open(welcome).get();
        SurfaceHolder input = ((SurfaceView) camera.findViewById(R.id.input_surface)).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) input).getCallbacks()) {
            // The fake holder creates no surface itself, so its callbacks are told it exists and
            // the camera screen can start.
            callback.surfaceCreated(input);
        }
        return camera;
    }

    @Test
    public void batchesOfAnEarlierRunResumeFromTheServersCopy() throws Exception {
        // Seed 1 makes the random photo bytes the same on every run.
        Random random = new Random(1);
        // The server holds the start of one photo and another version of the second.
        File batch = new File(Log.getBatchDirectory(Utils.getNewBatchId()));
        byte[] partial = new byte[25000], other = new byte[15000], stored = new byte[15000];
        random.nextBytes(partial);
        random.nextBytes(other);
        random.nextBytes(stored);
        Files.write(new File(batch, "1.jpg").toPath(), partial);
        Files.write(new File(batch, "2.jpg").toPath(), other);
        Files.writeString(new File(batch, "emails.txt").toPath(), "&email=jean.dupont%40example.org");
        uploaded(batch.getName(), "1.jpg").getParentFile().mkdirs();
        // The server's 1.jpg is a 5000-byte prefix the upload can continue; its 2.jpg has the
        // right length but other bytes, so that file has to go from the start.
        Files.write(uploaded(batch.getName(), "1.jpg").toPath(), Arrays.copyOf(partial, 5000));
        Files.write(uploaded(batch.getName(), "2.jpg").toPath(), stored);
        // A batch with no recipient and no logs
        File unsent = new File(Log.getBatchDirectory(Utils.getNewBatchId()));
        Files.write(new File(unsent, "3.jpg").toPath(), other);
        // An empty emails.txt gives this batch no recipient.
        Files.writeString(new File(unsent, "emails.txt").toPath(), "");

        // The connection drops during the first chunk sent.
        mApp.server.interruptNextUpload();
        mApp.signIn(mApp.acceptLicence());
        AppHarness.waitFor("the batch sent", () -> !batch.exists());
        assertArrayEquals(partial, Files.readAllBytes(uploaded(batch.getName(), "1.jpg").toPath()));
        assertArrayEquals(other, Files.readAllBytes(uploaded(batch.getName(), "2.jpg").toPath()));
        // 1.jpg from byte 5000 in two chunks, 2.jpg from the start in two: the refused chunk is sent again.
        assertEquals(2, mApp.received("upload").stream().filter(r -> r.method.equals("PUT") && "1.jpg".equals(r.param("filename"))).count());
        assertEquals(2, mApp.received("upload").stream().filter(r -> r.method.equals("PUT") && "2.jpg".equals(r.param("filename"))).count());
        assertEquals(1, mApp.received("email_batch").size());
        assertTrue(new File(unsent, "3.jpg").exists());
        // The batch with no recipient stays on disk and no upload names it.
        assertTrue(mApp.received("upload").stream().noneMatch(r -> unsent.getName().equals(r.param("batch"))));
    }

    private CaptureActivity takePhoto(CameraActivity camera) {
        camera.findViewById(R.id.photo).performClick();
        AppHarness.waitFor("the capture screen", () -> shadowOf(camera).peekNextStartedActivity() != null);
        return (CaptureActivity) mApp.open(camera).get();
    }

    private File uploaded(String batch, String filename) {
        // The fake server stores uploads under login, then batch, then file name; an empty file
        // name gives the batch folder itself, which the first test lists.
        return new File(mApp.server.getUploads(), AppHarness.LOGIN + "/" + batch + "/" + filename);
    }

    private static String read(File folder, String filename) throws Exception {
        return Files.readString(new File(folder, filename).toPath());
    }
}
