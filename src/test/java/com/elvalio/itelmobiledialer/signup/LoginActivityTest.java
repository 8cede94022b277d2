/*
 * Drives the login screen as a user would, typing the user name and password and calling its login
 * handler, then checks the result on the loopback server, in UserSession and among the started
 * activities. setUp gives the server its account and starts the service before the screen exists.
 * Each test then calls logIn once and waits through the harness before it asserts.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.storage.UserSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Login with user name and password against DialerService and the operator server on loopback:
 * the right password registers, keeps the password and goes on to the backup screen; a wrong one
 * is refused and the screen stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static final String USER = "996555123456";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private LoginActivity screen;

    @Before
    public void setUp() {
        // The server knows this account and its password before the service and the screen start,
        // and only "secret" matches it.
        app.server.addUser(USER, "secret");
        app.startService();
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void logIn(String password) {
        ((EditText) screen.findViewById(R.id.username)).setText(USER);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // The handler gets null for its clicked view, so the test depends on login not reading its
        // argument.
        screen.login(null);
    }

    @Test
    public void theRightPasswordLogsInAndGoesOnToBackup() {
        logIn("secret");

        // Only once the screen is finishing are the server, the session and the started activity
        // checked.
        app.await("the next screen", screen::isFinishing);
        assertTrue(app.server.isRegistered(USER));
        assertTrue(UserSession.isLoggedIn());
        // getNextStartedActivity takes the earliest started intent off the shadow's queue, so this
        // reads the first screen opened after the login.
        assertEquals(BackupInFirstRunActivity.class.getName(),
                shadowOf(app.context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        logIn("wrong");

        // The progress dialog is an AlertDialog too; the error dialog follows it.
        app.await("the error", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.login_falied),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(app.server.isRegistered(USER));
        // Null means that no activity was started at all after the refusal.
        assertNull(shadowOf(app.context).getNextStartedActivity());
    }
}
