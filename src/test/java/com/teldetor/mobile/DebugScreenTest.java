/*
 * Runs DebugActivity on the harness's app and server. Before sign-in, sending the logs only shows
 * a toast. After sign-in, every log file is uploaded in one e-mail batch while a progress dialog
 * counts the bytes and then closes. A second screen then gets a progress message delivered by hand
 * to show that the dialog closes at once.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Message;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class DebugScreenTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Test
    public void sendLogsUploadsTheLogsOnceConnected() {
        // The welcome screen is kept because signIn needs it later.
        WelcomeActivity welcome = mApp.acceptLicence();
        // Not signed in: the last log is shown, but there is no connection to send it.
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        TextView content = debug.findViewById(R.id.content);
        // The log text fills in after setup, so the test waits for it before clicking send.
        AppHarness.waitFor("the last log", () -> content.getText().toString().contains("Visio engine started"));
        debug.findViewById(R.id.send).performClick();
        assertEquals(debug.getString(R.string.cant_send_log), ShadowToast.getTextOfLatestToast());

        mApp.signIn(welcome);
        // A fresh screen after sign-in, so send now finds a connection.
        debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.send).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Uploaded files land under the login and the batch named in the email_batch request.
        AppHarness.waitFor("the logs sent", () -> !mApp.received("email_batch").isEmpty());
        String batch = mApp.received("email_batch").get(0).param("batch");
        File[] sent = new File(mApp.server.getUploads(), AppHarness.LOGIN + "/" + batch).listFiles();
        // Both lists are sorted because File.list and File.listFiles give no fixed order; equality
        // means every file in the logs directory was sent, and nothing more.
        String[] names = Arrays.stream(sent).map(File::getName).sorted().toArray(String[]::new);
        String[] logs = new File(Log.logsDirectory).list();
        Arrays.sort(logs);
        assertArrayEquals(logs, names);
        // The dialog's maximum is the total size in bytes of the files sent.
        assertEquals(Arrays.stream(sent).mapToLong(File::length).sum(), progress.getMax());
        AppHarness.waitFor("the progress closed", () -> !progress.isShowing());

        // A first progress message that reports the whole upload closes the dialog too
        DebugActivity again = Robolectric.buildActivity(DebugActivity.class).setup().get();
        again.findViewById(R.id.send).performClick();
        ProgressDialog shown = (ProgressDialog) ShadowDialog.getLatestDialog();
        Message done = Message.obtain(null, 107);
        done.getData().putInt("progress", 100);
        done.getData().putInt("total", 100);
        // handleMessage is called directly rather than through a handler, so the dialog has closed
        // by the next line.
        again.handleMessage(done);
        assertFalse(shown.isShowing());
    }
}
