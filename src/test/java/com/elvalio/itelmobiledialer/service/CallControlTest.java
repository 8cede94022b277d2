/*
 * Drives a connected call from the app to a second registered user and checks what reaches that
 * user's SIP client. setUp places and answers the call, then waits for the 200 OK broadcast and
 * the ACK, so each test starts mid-call. Hold and resume are checked through the direction
 * attribute in each re-INVITE's SDP, and a transfer through the user part of Refer-To. The video
 * switch is checked through the call type and the button label after a real CallFrameGUIActivity
 * is clicked.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import operatorserver.SipMessage;

/**
 * The controls of a call going on, as the call screen sends them to DialerService: hold reaches
 * the other side as a re-INVITE, a transfer as a REFER, and a switch to video stays audio when
 * the other side answers it with audio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";
    private static final String THIRD = "996555000666";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
        // a call from the app to the other user, answered
        app.send("startcall", OTHER);
        TestSipUser.Call call = other.awaitCall();
        other.answer(call, 40010);
        app.awaitBroadcast("com.elvalio.dialer.broadcastfromdialer", "callConnectedFrom", "200ok");
        // The ACK closes the INVITE exchange, so the call is fully set up before a test sends its
        // first control.
        assertNotNull(other.awaitRequest("ACK"));
    }

    @After
    public void tearDown() {
        other.close();
    }

    @Test
    public void holdReachesTheOtherSide() throws Exception {
        app.send("from_call", "start_hold");

        SipMessage hold = other.awaitRequest("INVITE");
        assertNotNull(hold);
        // a=sendonly means the app keeps sending but wants nothing back, which is what a hold
        // offers; a=sendrecv on the next INVITE restores both directions.
        assertTrue(hold.getBody().contains("a=sendonly"));

        app.send("from_call", "stop_hold");

        SipMessage resume = other.awaitRequest("INVITE");
        assertNotNull(resume);
        assertTrue(resume.getBody().contains("a=sendrecv"));
    }

    @Test
    public void videoSwitchAnsweredWithAudioStaysAudio() throws Exception {
        Intent screen = new Intent(app.context, CallFrameGUIActivity.class).putExtra("number", OTHER);
        ActivityController<CallFrameGUIActivity> call = Robolectric.buildActivity(CallFrameGUIActivity.class, screen).setup();
        Button switchButton = call.get().findViewById(R.id.switch_video);
        switchButton.performClick();
        // idle() runs what the click queued on the main looper, so the request reaches the service
        // before the INVITE is awaited.
        app.idle();

        // the other side answers the offer of video with its audio alone
        assertTrue(other.awaitRequest("INVITE").getBody().contains("m=video"));
        app.awaitBroadcast("com.elvalio.dialer.broadcastfromdialer", "video_accept", "0");
        assertEquals(0, SIPProvider.callType);
        assertEquals(app.context.getString(R.string.switch_to_video), switchButton.getText().toString());
        // Taking the activity through pause, stop and destroy releases what it set up before the
        // harness tears the service down.
        call.pause().stop().destroy();
    }

    @Test
    public void transferReachesTheOtherSide() throws Exception {
        app.send("transfercall", THIRD);

        SipMessage refer = other.awaitRequest("REFER");
        assertNotNull(refer);
        assertEquals(THIRD, SipMessage.userOf(refer.getHeader("Refer-To")));
    }
}
