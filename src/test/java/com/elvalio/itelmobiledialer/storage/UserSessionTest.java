package com.elvalio.itelmobiledialer.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The log-in state that the launcher routes on follows what the log-in and sign-up code stores,
 * and the session clear that the first-run screens call after it keeps the user logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        prefs = AppContextHolder.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Test
    public void logInLogsTheUserInAndTheSessionClearOnlyDropsTheTemporaryPin() {
        assertFalse(UserSession.isLoggedIn());

        // LoginActivity.login stores the typed credentials, and its success reply confirms the
        // password.
        prefs.edit().putString("username", "996555123456").putString("TEMP_PIN", "secret").commit();
        assertFalse(UserSession.isLoggedIn());
        UserSession.setPassword(prefs.getString("TEMP_PIN", ""));
        assertTrue(UserSession.isLoggedIn());

        UserSession.clearSession();
        assertTrue(UserSession.isLoggedIn());
        assertFalse(prefs.contains("TEMP_PIN"));
    }
}
