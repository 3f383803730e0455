package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The app as a user starts it, for job tests: a fresh back-office stand-in on 127.0.0.1 that the
 * endpoint setting points at, fresh singletons, and the licence gate passed by its Accept button.
 */
class AppHarness {
    static final String LOGIN = "claire.martin@example.org";
    static final String PHONE = "0612345678";

    final Application app = RuntimeEnvironment.getApplication();
    final BackOfficeServer server;

    /**
     * Accounts of the stand-in, with heartbeats every 200 ms so that a test sees the session move.
     */
    AppHarness(boolean grantPermissions) throws Exception {
        File folder = Files.createTempDirectory("backoffice").toFile();
        File accounts = new File(folder, "accounts.json");
        Files.writeString(accounts.toPath(), "[{\"login\":\"" + LOGIN + "\",\"phone\":\"+33612345678\",\"password\":\"secret\","
                + "\"server_host\":\"visio.example.org\",\"server_port\":5061,\"multipoint_contacts\":[\"jean.dupont@example.org\"],"
                + "\"interval_endpoint\":200,\"interval_teldetor\":200}]");
        server = new BackOfficeServer(accounts, new File(folder, "uploads"));
        server.start();

        // Each test has new folders: the app's state of an earlier test is dropped.
        ShadowVisioClientNative.reset();
        VisioClient.sInstance.setHandler(null);
        VisioClient.sInstance.destroy();
        VisioClient.sInstance = new VisioClient();
        WebClient.releaseInstance();
        WebClient.sInstance = null;
        CameraWrapper.releaseInstance();
        Log.permissionsRequested = false;
        Log.init(app);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_endpoint", server.getInternalEndpoint()).commit();
        // The device is on wifi (Robolectric's networks have no type name, and its mobile one is 2G).
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI;
            ReflectionHelpers.setField(network, "mTypeName", wifi ? "WIFI" : "MOBILE");
            if (wifi) {
                shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
                shadowOf(connectivity).setActiveNetworkInfo(network);
            }
        }
        if (grantPermissions) {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
    }

    /** Stops the threads and the server; no message reaches a screen after the test. */
    void close() {
        VisioClient.sInstance.setHandler(null);
        VisioClient.sInstance.destroy();
        WebClient.releaseInstance();
        server.stop();
    }

    /** Starts the launcher, accepts the licence and returns the screen it opens. */
    WelcomeActivity acceptLicence() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity licence = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        licence.findViewById(R.id.accept).performClick();
        return (WelcomeActivity) next(licence).get();
    }

    /** Builds and shows the activity that the given one started. */
    <T extends Activity> ActivityController<T> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from, intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds: the app's work runs on its own threads and
     * comes back through the main looper.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        for (int n = 0; n < 1000; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Fills the login tab of the login screen and signs in; returns the result to the welcome screen. */
    static void signIn(WelcomeActivity welcome, LoginActivity login, String user, String password) {
        androidx.viewpager.widget.ViewPager pager = login.findViewById(R.id.container);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View page = ((androidx.fragment.app.Fragment) ((LoginActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        ((EditText) page.findViewById(R.id.login)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.sign_in).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Brings a screen back to the front, as when the screen started over it closes: paused, then resumed. */
    static void backTo(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** Starts the app and signs in on the login tab; returns the welcome screen once it shows it is ready. */
    WelcomeActivity signedIn() {
        WelcomeActivity welcome = acceptLicence();
        waitFor("the login screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent request = shadowOf(welcome).peekNextStartedActivity();
        LoginActivity login = (LoginActivity) next(welcome).get();
        signIn(welcome, login, LOGIN, "secret");
        shadowOf(welcome).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        android.widget.TextView message = welcome.findViewById(R.id.message);
        waitFor("the ready message", () -> message.getText().toString().startsWith("Teldetor Visio is ready"));
        return welcome;
    }
}
