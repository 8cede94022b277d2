package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Call forwarding as the settings screen asks DialerService for it: a forwarding number set,
 * asked for and cleared with the switch's service codes; while it is set, calls to the user ring
 * at that number.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";
    private static final String CALLER = "996555000777";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;
    private TestSipUser caller;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
        caller = app.registeredUser(CALLER, "caller-secret");
    }

    @After
    public void tearDown() {
        other.close();
        caller.close();
    }

    @Test
    public void forwardingNumberIsSetQueriedAndCleared() throws Exception {
        app.send("call_forwarding_add_or_change_request", OTHER);
        app.awaitBroadcast("CALL_FORWARDING_ADD_OR_CHANGE_ACTION", "call_forwarding_number", OTHER);
        app.send("call_forwarding_query_request", "");
        app.awaitBroadcast("CALL_FORWARDING_QUERY_ACTION", "call_forwarding_number", OTHER);

        TestSipUser.Call call = caller.call(USER, 40020);
        assertNotNull(other.awaitCall());
        assertEquals(200, caller.cancel(call));

        app.send("call_forwarding_disable_request", "");
        app.awaitBroadcast("CALL_FORWARDING_DISABLE_ACTION", "call_forwarding_disable_status", "success");
        app.send("call_forwarding_query_request", "");
        app.awaitBroadcast("CALL_FORWARDING_QUERY_ACTION", "call_forwarding_number", "");
    }
}
