/*
 * Drives sign-in end to end through the welcome and login screens: with a login and password, with
 * a phone number, with badly formed input, and with refusals from the back office or the visio
 * server. Each case accepts the licence, opens the login screen from the welcome screen, fills a
 * tab (0 for the phone number, 1 for login and password), then hands the login screen's result
 * back to the welcome screen. The two helpers at the end read a screen's text and a field's error.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Before
    public void setUp() throws Exception {
        // A French SIM card: phone numbers are read as French ones
        shadowOf(mApp.app.getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
    }

    @Test
    public void signsInWithLoginAndPassword() {
        WelcomeActivity welcome = mApp.signedIn();
        assertEquals("Signed in as " + AppHarness.LOGIN, text(welcome, R.id.login));
        // Connected to the visio server with the host and port of the back-office's reply
        assertTrue(VisioClient.sInstance.isConnected());
        // The host and port are kept as separate fields on the welcome screen and are joined here
        // only to compare them with the reply in one assertion.
        assertEquals("visio.example.org:5061", welcome.mServerHost + ":" + welcome.mServerPort);

        // The next start signs in again with the saved login, without the login screen
        AppHarness.waitFor("the saved login", () -> AppHarness.LOGIN.equals(
                PreferenceManager.getDefaultSharedPreferences(mApp.app).getString("preference_login", null)));
        // The restart happens only after the login is in the default preferences, so the new
        // welcome screen can sign in from it.
        WelcomeActivity next = mApp.restart();
        AppHarness.waitForMessage(next, "Teldetor Visio is ready");
        assertEquals("Signed in as " + AppHarness.LOGIN, text(next, R.id.login));
        // Nothing started means the login screen was skipped on the second start.
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void signsInWithPhoneNumber() {
        WelcomeActivity welcome = mApp.acceptLicence();
        LoginActivity login = mApp.loginScreen(welcome);
        View page = AppHarness.tab(login, 0);
        ((EditText) page.findViewById(R.id.phone_number)).setText("06 12 34 56 78");
        page.findViewById(R.id.sign_in).performClick();
        AppHarness.returnResult(welcome, login);
        AppHarness.waitForMessage(welcome, "Teldetor Visio is ready");
        assertEquals("Your phone number: " + AppHarness.PHONE, text(welcome, R.id.phone_number));
        // The harness records the requests the back office received; the login request must carry
        // the number in the form stored in AppHarness.PHONE, not as typed.
        assertEquals(AppHarness.PHONE, mApp.waitForRequest("the login", r -> "login".equals(r.cmd)).param("user"));
    }

    @Test
    public void loginScreenShowsFormatErrorsAndCancelQuits() {
        WelcomeActivity welcome = mApp.acceptLicence();
        LoginActivity login = mApp.loginScreen(welcome);
        View page = AppHarness.tab(login, 1);
        ((EditText) page.findViewById(R.id.login)).setText("claire.martin");
        page.findViewById(R.id.sign_in).performClick();
        assertEquals("Enter a valid e-mail address.", error(page, R.id.login_layout));
        ((EditText) page.findViewById(R.id.login)).setText(AppHarness.LOGIN);
        page.findViewById(R.id.sign_in).performClick();
        assertEquals("The password is too short.", error(page, R.id.password_layout));
        page = AppHarness.tab(login, 0);
        ((EditText) page.findViewById(R.id.phone_number)).setText("06 12");
        page.findViewById(R.id.sign_in).performClick();
        assertEquals("Enter a valid phone number.", error(page, R.id.phone_number_layout));
        // Every error above was reported on the screen without closing it.
        assertFalse(login.isFinishing());

        // Cancel before any connection quits the app
        page.findViewById(R.id.cancel).performClick();
        AppHarness.returnResult(welcome, login);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void refusalsBringTheLoginScreenBackWithTheirError() {
        WelcomeActivity welcome = mApp.acceptLicence();
        LoginActivity login = mApp.loginScreen(welcome);
        AppHarness.signIn(welcome, login, "nobody@example.org", "secret");
        AppHarness.returnResult(welcome, login);
        // A refused sign-in sends the welcome screen back to a fresh login screen, which keeps the
        // typed login and shows the refusal under the matching field.
        login = mApp.loginScreen(welcome);
        View page = AppHarness.tab(login, 1);
        assertEquals("nobody@example.org", ((EditText) page.findViewById(R.id.login)).getText().toString());
        assertEquals("This user does not exist.", error(page, R.id.login_layout));

        // A known login with a wrong password is refused by the visio server
        AppHarness.signIn(welcome, login, AppHarness.LOGIN, "wrong-password");
        AppHarness.returnResult(welcome, login);
        login = mApp.loginScreen(welcome);
        assertEquals("Wrong password.", error(AppHarness.tab(login, 1), R.id.password_layout));

        // An unknown phone number is refused with the generic error
        page = AppHarness.tab(login, 0);
        ((EditText) page.findViewById(R.id.phone_number)).setText("06 98 76 54 32");
        page.findViewById(R.id.sign_in).performClick();
        AppHarness.returnResult(welcome, login);
        login = mApp.loginScreen(welcome);
        assertEquals("Sign in failed. Please try again.", error(AppHarness.tab(login, 0), R.id.phone_number_layout));
        // None of the three refusals leaves a live connection to the visio server.
        assertFalse(VisioClient.sInstance.isConnected());
    }

    private static String text(WelcomeActivity welcome, int id) {
        return ((TextView) welcome.findViewById(id)).getText().toString();
    }

    private static String error(View page, int layout) {
        TextInputLayout input = page.findViewById(layout);
        // A disabled error gives null, so the comparisons above check both that the error is shown
        // and what it says.
        return input.isErrorEnabled() ? String.valueOf(input.getError()) : null;
    }
}
