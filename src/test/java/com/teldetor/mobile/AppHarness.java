/*
 * A JUnit rule that prepares a fresh app for each test: a back-office server on a temporary
 * folder, reset singletons, the endpoint preference, a connected wifi network and optionally every
 * permission. Tests go through the real screens using helpers that start, open, resume and finish
 * activities through Robolectric, handing on results as Android does. waitFor runs the main looper
 * until a condition holds. The touch, swipe and draw helpers stand in for the display and the
 * finger. close stops the client threads and the server after each test.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The app as a user starts it, for job tests: a fresh back-office stand-in on 127.0.0.1 that the
 * endpoint setting points at, fresh singletons, and the licence gate passed by its Accept button.
 * As a test's rule, it closes after the test.
 */
class AppHarness implements TestRule {
    /**
     * The account's login and the local form of its phone number, for the sign-in helpers and the
     * tests.
     */
    static final String LOGIN = "claire.martin@example.org";
    static final String PHONE = "0612345678";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in the constructor and stopped in close.
     */
    BackOfficeServer server;

    /**
     * Accounts of the stand-in, with heartbeats every 200 ms so that a test sees the session move.
     */
    AppHarness(boolean grantPermissions) {
        // Checked exceptions become AssertionError, so the harness can be built as a rule field.
        try {
            start(grantPermissions);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void start(boolean grantPermissions) throws Exception {
        // A new temporary folder per harness holds the accounts file and the uploads folder.
        File folder = Files.createTempDirectory("backoffice").toFile();
        File accounts = new File(folder, "accounts.json");
        // One account, with the visio server's host and port and one multipoint contact.
        Files.writeString(accounts.toPath(), "[{\"login\":\"" + LOGIN + "\",\"phone\":\"+33612345678\",\"password\":\"secret\","
                + "\"server_host\":\"visio.example.org\",\"server_port\":5061,\"multipoint_contacts\":[\"jean.dupont@example.org\"],"
                + "\"interval_endpoint\":200,\"interval_teldetor\":200}]");
        server = new BackOfficeServer(accounts, new File(folder, "uploads"));
        server.start();

        // Each test has new folders: the app's state of an earlier test is dropped.
        newProcess();
        Log.init(app);

        // commit writes the endpoint synchronously, so it is set before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_endpoint", server.getInternalEndpoint()).commit();
        // The device is on wifi (Robolectric's networks have no type name, and its mobile one is 2G).
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every network gets a type name. Only the wifi one is connected and made active.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            boolean wifi = network.getType() == ConnectivityManager.TYPE_WIFI;
            ReflectionHelpers.setField(network, "mTypeName", wifi ? "WIFI" : "MOBILE");
            if (wifi) {
                shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
                shadowOf(connectivity).setActiveNetworkInfo(network);
            }
        }
        // Grants every permission the manifest requests. Without this, the app finds none granted.
        if (grantPermissions) {
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.evaluate();
                } finally {
                    // Runs in finally, so threads and server stop even when the test fails.
                    close();
                }
            }
        };
    }

    /** The app's singletons as a new process has them, and the visio engine as a new server has it. */
    private static void newProcess() {
        // The handler is cleared before destroy, so the VISIO_DESTROY answer reaches no screen of
        // an earlier test.
        ShadowVisioClientNative.reset();
        VisioClient.sInstance.setHandler(null);
        VisioClient.sInstance.destroy();
        // A new client means fresh flags, codec and no thread.
        VisioClient.sInstance = new VisioClient();
        // Released, the engine starts again with its log in the current folder
        VisioClient.releaseInstance();
        WebClient.releaseInstance();
        WebClient.sInstance = null;
        CameraWrapper.releaseInstance();
        // Location is off until a test turns it on
        GpsManager.sInstance = ReflectionHelpers.callConstructor(GpsManager.class);
        Log.permissionsRequested = false;
    }

    /** The device's cameras: 0 at the back with 10 zoom steps, 1 at the front; Robolectric's parameters have a flash. */
    static void addCameras() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(1, front);
        // Zoom is not in Robolectric's defaults
        android.hardware.Camera.Parameters parameters = android.hardware.Camera.open(0).getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
    }

    /** No cameras again, and Robolectric's parameters as they were (they are kept between tests). */
    static void removeCameras() {
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        android.hardware.Camera.open(0).getParameters().remove("zoom-supported");
        android.hardware.Camera.open(0).getParameters().remove("max-zoom");
    }

    /** Stops the threads and the server; no message reaches a screen after the test. */
    void close() {
        // The handler is cleared first, so destroy's VISIO_DESTROY answer goes to no screen.
        VisioClient.sInstance.setHandler(null);
        VisioClient.sInstance.destroy();
        WebClient.releaseInstance();
        server.stop();
    }

    /** Starts the launcher, accepts the licence and returns the screen it opens. */
    WelcomeActivity acceptLicence() {
        // The launcher intent starts the licence screen, as the device's launcher would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity licence = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        licence.findViewById(R.id.accept).performClick();
        return (WelcomeActivity) next(licence).get();
    }

    /** Builds and shows the activity that the given one started. */
    <T extends Activity> ActivityController<T> next(Activity from) {
        // Each call consumes one started intent, so repeated calls walk through them in order.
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
        // Up to 1000 rounds of about 10 ms each, roughly 10 s in all, then the test fails naming
        // what it waited for.
        for (int n = 0; n < 1000; n++) {
            // Runs main-thread work that other threads posted before each check.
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
        // Tab 1 is the login tab. The idle lets its fragment create its view.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View page = ((androidx.fragment.app.Fragment) ((LoginActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        ((EditText) page.findViewById(R.id.login)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.sign_in).performClick();
        // The login screen sets RESULT_OK once sign-in succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /** Performs an item of the welcome screen's drawer, as a tap on it does. */
    static void performDrawerItem(WelcomeActivity welcome, int itemId) {
        com.google.android.material.navigation.NavigationView drawer = welcome.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Builds and shows the screen of the given class that the activity started, passing over the
     * others it started (the login screen that the welcome screen opens on its own).
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Intents of other classes are consumed and skipped. The assertion fails when none are
        // left.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no " + screen.getSimpleName() + " started by " + from, intent);
        } while (!screen.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Hands the result of a finished screen to the one that launched it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished + " not finished", finished.isFinishing());
        // The result goes back to the caller the way Android delivers it.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Waits for the login screen that the welcome screen opens, and shows it. */
    LoginActivity loginScreen(WelcomeActivity welcome) {
        // peek leaves the intent in place, so next reads the same login intent.
        waitFor("the login screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        return (LoginActivity) next(welcome).get();
    }

    /** Shows a tab of the login screen (0 phone number, 1 login) and returns its page. */
    static android.view.View tab(LoginActivity login, int position) {
        androidx.viewpager.widget.ViewPager pager = login.findViewById(R.id.container);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The idle has already shown the tab, so its fragment has a view.
        return ((LoginActivity.SectionsPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** Waits for the welcome screen's message to start with the given text. */
    static void waitForMessage(WelcomeActivity welcome, String start) {
        android.widget.TextView message = welcome.findViewById(R.id.message);
        waitFor("the message " + start, () -> message.getText().toString().startsWith(start));
    }

    /** Signed in with the login tab: the welcome screen shows the ready message. */
    WelcomeActivity signedIn() {
        WelcomeActivity welcome = acceptLicence();
        signIn(welcome);
        return welcome;
    }

    /** The app's next start, as in a new process, through the launcher (the licence accepted before). */
    WelcomeActivity restart() {
        newProcess();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (WelcomeActivity) next(Robolectric.buildActivity(LicenseActivity.class, intent).setup().get()).get();
    }

    /** Waits until the back-office has answered a request that matches. */
    BackOfficeServer.Received waitForRequest(String what, java.util.function.Predicate<BackOfficeServer.Received> match) {
        // An array serves as a holder, because a lambda cannot assign a local variable.
        BackOfficeServer.Received[] found = new BackOfficeServer.Received[1];
        // The server's received requests are searched again on each round.
        waitFor(what, () -> (found[0] = server.getReceived().stream().filter(match).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Opens the screen that the given one started, as the device does: the caller pauses first. */
    <T extends Activity> ActivityController<T> open(Activity from) {
        // Pauses the caller without a controller, as the device does before showing the next
        // screen.
        reflector(ActivityReflector.class, from).performPause();
        return next(from);
    }

    /**
     * Resumes the screen that started a finished one, then hands it the result. Resumed first, so that
     * the messages the result causes reach it: the stand-ins answer at once.
     */
    static void back(Activity to, Activity finished) {
        // Resumed before the result is handed over, as the comment above says.
        reflector(ActivityReflector.class, to).performResume(true, "back");
        returnResult(to, finished);
    }

    /** Signs in with the account's login through the login screen that the welcome screen opens. */
    void signIn(WelcomeActivity welcome) {
        waitFor("the login screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        LoginActivity login = (LoginActivity) open(welcome).get();
        signIn(welcome, login, LOGIN, "secret");
        back(welcome, login);
        // The ready text is the message_call string formatted with the app name.
        String ready = welcome.getString(R.string.message_call, welcome.getString(R.string.app_name));
        TextView message = welcome.findViewById(R.id.message);
        waitFor("the ready message", () -> message.getText().toString().equals(ready));
    }

    /** The requests of the given command that the server answered */
    java.util.List<BackOfficeServer.Received> received(String cmd) {
        java.util.List<BackOfficeServer.Received> list = server.getReceived();
        // Only requests whose cmd equals the given one are kept in the returned list.
        list.removeIf(r -> !cmd.equals(r.cmd));
        return list;
    }

    /** Another screen comes in front: the one behind is paused, the new one shown, then the first stopped. */
    <T extends Activity> ActivityController<T> open(ActivityController<?> from) {
        from.pause();
        ActivityController<T> next = next(from.get());
        from.stop();
        return next;
    }

    /** The finished screen's result goes to the screen behind it, which comes in front again. */
    static void back(ActivityController<?> screen, ActivityController<?> to) {
        Activity activity = screen.get();
        assertTrue(activity.isFinishing());
        screen.pause();
        // The result is delivered before the screen behind restarts and resumes, as Android orders
        // them.
        shadowOf(to.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        to.restart().resume();
        // The finished screen is stopped and destroyed after the other is in front.
        screen.stop().destroy();
    }

    /** The welcome screen of the user signed in by the login tab, once the visio connection is up. */
    ActivityController<WelcomeActivity> signedInScreen() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity licence = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        licence.findViewById(R.id.accept).performClick();
        ActivityController<WelcomeActivity> welcome = next(licence);
        waitFor("the login screen", () -> shadowOf(welcome.get()).peekNextStartedActivity() != null);
        ActivityController<LoginActivity> login = open(welcome);
        signIn(welcome.get(), login.get(), LOGIN, "secret");
        back(login, welcome);
        // The visio connection is up once WebClient reports STATUS_CONNECTED.
        waitFor("the visio connection", () -> WebClient.sInstance.getStatus() == Messages.STATUS_CONNECTED);
        return welcome;
    }

    /** The window shows the screen's surfaces, as Android does once it is laid out. */
    static void createSurfaces(View view) {
        // Walks the view tree and calls surfaceCreated on each registered callback of every
        // SurfaceView.
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Time of the last ACTION_DOWN, used as the down time of every event in the gesture.
     */
    private static long sTouchDown;

    /**
     * Touches the screen at x, y of the view (MotionEvent.ACTION_DOWN, _MOVE or _UP), 10 ms after
     * the last touch, and lets the app handle what it posted.
     */
    static void touch(android.view.View view, int action, float x, float y) {
        // The view's window position turns view-relative x and y into window coordinates for the
        // root.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Each event is 10 ms later than the last.
        android.os.SystemClock.sleep(10);
        long now = android.os.SystemClock.uptimeMillis();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            sTouchDown = now;
        }
        // The event is dispatched from the root, so interceptions of the parent views apply.
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(sTouchDown, now, action, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger across the view from one point to another in ten moves, and lifts it. */
    static void swipe(android.view.View view, float fromX, float fromY, float toX, float toY) {
        touch(view, android.view.MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int n = 1; n <= 10; n++) {
            // From 0 to 100, the moves go to 10, 20 and so on up to 100, then the finger lifts at
            // 100.
            touch(view, android.view.MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * n / 10, fromY + (toY - fromY) * n / 10);
        }
        touch(view, android.view.MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * Moves the clock on by a frame and draws the view's window, as the display does: Robolectric
     * draws nothing by itself, so scrolls settle and views that load in onDraw go on only so.
     */
    static void drawFrame(android.view.View view) {
        // 16 ms is about one frame at 60 frames a second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        android.view.View root = view.getRootView();
        // The root must be laid out with a non-zero size, since the bitmap is made at its size.
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Brings a screen back to the front, as when the screen started over it closes: paused, then resumed. */
    static void backTo(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // A pause then a resume, through Instrumentation, as when a screen on top closes.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }
}
