/*
 * Registers a user through the service's start-up and checks the server's record of it. It then
 * sends stop_sipprovider as a screen would and waits, up to the harness timeout, for the server to
 * drop the user.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A logged-in app registers with the switch when its service starts, shows it, and unregisters
 * when the screens stop the signalling provider.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final String USER = "996555000111";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void registrationIsKeptUntilTheProviderIsStopped() {
        app.logIn(USER, "secret");
        app.startRegistered();
        assertTrue(app.server.isRegistered(USER));

        app.send("stop_sipprovider", "");
        app.await("the switch to drop the registration", () -> !app.server.isRegistered(USER));
    }
}
