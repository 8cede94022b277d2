/*
 * Plays a first run without an operator code from end to end. The splash screen gets the request
 * DialerService would broadcast and opens the operator code screen. That screen, given a code, a
 * user name and a password, stores them and opens the dashboard. Each step builds the next
 * activity from the intent the step before it started.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * When DialerService finds no operator code it asks the launcher for one; the operator code
 * screen stores it with the credentials and opens the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenOPCodeActivityTest {

    @Test
    public void storesTheOperatorCodeAndOpensTheDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        // An earlier test's database helpers would keep its files.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        // These are granted before the splash is built, so it runs with the permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // DialerService.requestOperatorInfo
        Intent ask = new Intent("splash_intent");
        ask.putExtra("get_operator", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(ask);
        // LocalBroadcastManager delivers sendBroadcast later on the main thread, so the looper is
        // idled to run the splash's receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent opCode = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenOPCodeActivity.class.getName(), opCode.getComponent().getClassName());

        // The screen is built from the started intent, so it sees whatever extras the splash put
        // in it.
        OpenOPCodeActivity screen = Robolectric.buildActivity(OpenOPCodeActivity.class, opCode).setup().get();
        ((EditText) screen.findViewById(R.id.opcode)).setText("OP42");
        ((EditText) screen.findViewById(R.id.username)).setText("996555123456");
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        screen.onOk(null);

        SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        assertEquals("OP42", prefs.getString("op_code", ""));
        assertEquals("996555123456", prefs.getString("phone", ""));
        // This second getNextStartedActivity call gives the dashboard, because the earlier call
        // already took the operator code screen off the queue.
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // The account's stores are open for the dashboard.
        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();
    }
}
