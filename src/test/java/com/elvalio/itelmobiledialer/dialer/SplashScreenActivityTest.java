/*
 * Checks the launcher's routing while the main looper is paused. launch builds
 * SplashScreenActivity and takes the service intent it started. It then advances the looper clock
 * by the route delay so the delayed routing runs, and returns the activity intent that routing
 * recorded. The test stores credentials before launching, because the route depends on them.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The launcher starts DialerService and routes a logged-in user to the dashboard (a new user's
 * way through the terms is FirstRunTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // An earlier test's database helpers would keep its files.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** Starts the launcher, lets its delay pass and returns the screen it opened. */
    private Intent launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // getNextStartedService consumes the recorded service start. This assertion therefore
        // proves DialerService was started during setup, before any delay passed.
        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // idleFor moves the paused main looper's clock forward by ROUTE_DELAY_MS and runs
        // everything posted up to that time, including the delayed routing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.ROUTE_DELAY_MS));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loggedInUserGoesToTheDashboard() {
        // commit writes synchronously, so the username and password are in the MobileDialer
        // preferences before the launcher is built.
        app.getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "996555123456").putString("password", "secret").commit();

        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
    }
}
