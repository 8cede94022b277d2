package com.elvalio.itelmobiledialer.service.gcm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's service has its push token fetched when it starts, and keeps it where it reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationTest {

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void tokenIsRegistered() throws Exception {
        app.logIn("996555000111", "secret");
        DialerService service = app.startService();
        Intent registration = startedRegistration();
        assertNotNull(registration);

        // An IntentService handles its intent on a worker thread of its own.
        final GCMRegistrationIntentService registrar =
                Robolectric.buildService(GCMRegistrationIntentService.class, registration).create().get();
        Thread worker = new Thread(() -> registrar.onHandleIntent(registration));
        worker.start();
        worker.join();

        assertFalse(service.getGcmRegistrationId().isEmpty());
    }

    /** The registration service the app started, or null. */
    private Intent startedRegistration() {
        Intent intent;
        while ((intent = shadowOf(app.context).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && GCMRegistrationIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
