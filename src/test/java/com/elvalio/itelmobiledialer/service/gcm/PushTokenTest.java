/*
 * Checks the push-token path end to end. ServiceHarness logs in and starts the app registered, and
 * the test then takes the GCMRegistrationIntentService start the app queued and runs its
 * onHandleIntent on a thread of its own. The token it saves under "gcm_registration_id" in the
 * "MobileDialer" preferences must be non-empty, and the harness must see the operator server
 * report that same token for the user.
 */
package com.elvalio.itelmobiledialer.service.gcm;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.ServiceHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push token the app's service has fetched when it starts goes to the operator's switch with
 * the registration, so the operator can push to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private static final String USER = "996555000111";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void theSwitchHoldsThePushTokenAfterRegistration() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        Intent registration = startedRegistration();

        // An IntentService handles its intent on a worker thread of its own.
        final GCMRegistrationIntentService registrar =
                Robolectric.buildService(GCMRegistrationIntentService.class, registration).create().get();
        // onHandleIntent runs on a fresh thread as an IntentService worker would, and join makes
        // the saved token visible before the preferences are read.
        Thread worker = new Thread(() -> registrar.onHandleIntent(registration));
        worker.start();
        worker.join();

        String token = app.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "");
        assertFalse(token.isEmpty());
        // The token reaches the switch with a later registration rather than at once, so the check
        // waits on the harness instead of asserting a single time.
        app.await("the switch to hold the push token", () -> token.equals(app.server.pushToken(USER)));
    }

    /** The registration service the app started. */
    private Intent startedRegistration() {
        Intent intent;
        // Drains the started services in order, skipping other starts such as DialerService's; a
        // null means the queue is empty and the registration service was never started.
        while ((intent = shadowOf(app.context).getNextStartedService()) != null) {
            if (GCMRegistrationIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("the registration service was not started");
    }
}
