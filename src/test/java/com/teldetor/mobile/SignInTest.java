package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private AppHarness mApp;

    @Before
    public void setUp() throws Exception {
        mApp = new AppHarness(true);
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void signsInWithLoginAndPassword() {
        WelcomeActivity welcome = mApp.acceptLicence();
        ShadowActivity shadow = shadowOf(welcome);
        AppHarness.waitFor("the login screen", () -> shadow.peekNextStartedActivity() != null);
        Intent request = shadow.peekNextStartedActivity();
        LoginActivity login = (LoginActivity) mApp.next(welcome).get();
        AppHarness.signIn(welcome, login, AppHarness.LOGIN, "secret");
        shadow.receiveResult(request, login.RESULT_OK, shadowOf(login).getResultIntent());
        TextView message = welcome.findViewById(R.id.message);
        AppHarness.waitFor("the ready message", () -> message.getText().toString().startsWith("Teldetor Visio is ready"));
    }
}
