package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Log-in with a user name and password: the service registers with them and reports the outcome
 * on the sign-up intent, as LoginActivity waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String USER = "996555000222";
    private static final String PASSWORD = "right-password";
    private static final String SIGNUP_INTENT = "com.elvalio.itelmobiledialer.signupintent";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Before
    public void setUp() {
        app.server.addUser(USER, PASSWORD);
        app.startService();
    }

    @Test
    public void rightPasswordLogsIn() {
        logIn(PASSWORD);

        app.awaitBroadcast(SIGNUP_INTENT, "SIGNUP_STATUS", "success");
        assertTrue(app.server.isRegistered(USER));
    }

    @Test
    public void wrongPasswordFails() {
        logIn("wrong-password");

        app.awaitBroadcast(SIGNUP_INTENT, "SIGNUP_STATUS", "failed");
        assertFalse(app.server.isRegistered(USER));
    }

    /** What LoginActivity.login does with the typed user name and password. */
    private void logIn(String password) {
        app.putPref("username", USER);
        app.putPref("TEMP_PIN", password);
        app.send("login_request", "");
    }
}
