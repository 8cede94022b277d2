package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.storage.UserSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-up on a fresh install: the number goes to the operator server, the code it sends by SMS is
 * checked, the account it creates is stored and the app registers with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private static final String NUMBER = "996555000333";
    private static final String SIGNUP_INTENT = "com.elvalio.itelmobiledialer.signupintent";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void codeSentBySmsSignsUpAndRegisters() throws Exception {
        app.forgetSwitch();
        app.startService();

        // the sign-up screen stores the number typed and asks for a code
        app.putPref("phone", "+" + NUMBER);
        app.send("requesttype", "signup");
        app.awaitBroadcast(SIGNUP_INTENT, "requesttype", "sms_ack");
        String code = app.server.lastCodeSentTo(NUMBER);

        // then the code the user types in
        app.putPref("TEMP_PIN", code);
        app.send("requesttype", "pinverification");
        app.awaitBroadcast(SIGNUP_INTENT, "requesttype", "success");
        assertEquals(NUMBER, UserSession.getUserNumber());
        assertTrue(UserSession.isLoggedIn());

        app.awaitBroadcast("com.elvalio.dialer.dialpad_intent_filter",
                "com.elvalio.itelmobiledialer.message.update_registration_image", true);
        assertTrue(app.server.isRegistered(NUMBER));
    }
}
