package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Login with user name and password asks DialerService to log in and, on its success reply,
 * keeps the password and goes on to the backup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void sendsTheLoginRequestAndGoesOnToBackupOnSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        // As the launcher leaves them.
        AppContextHolder.context = app;
        GlobalPrefs.init(app);
        final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        final List<String> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("login_request")) {
                    requests.add(prefs.getString("username", "") + " " + prefs.getString("TEMP_PIN", ""));
                }
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("996555123456");
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        screen.login(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[996555123456 secret]", requests.toString());

        // DialerService.broadcastSignupStatus, as the provider's login task calls it.
        Intent reply = new Intent("com.elvalio.itelmobiledialer.signupintent");
        reply.putExtra("SIGNUP_STATUS", "success");
        LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserSession.isLoggedIn());
        assertEquals(BackupInFirstRunActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
