package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.TestRtpPeer;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import operatorserver.SipMessage;

/**
 * The audio of a call the app places to another user, once it is connected: RTP both ways,
 * mute and key presses, as the call screen asks DialerService for them. The microphone (the
 * AudioRecord shadow) gives a steady tone; what the app plays is what reaches the AudioTrack
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMediaTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";
    /** PCMU silence. */
    private static final byte SILENCE = (byte) 0xFF;

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private final AtomicBoolean played = new AtomicBoolean();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        for (byte b : data) {
            if (b != 0) {
                played.set(true);
            }
        }
    };
    private TestRtpPeer other;

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 8000);
                return sizeInShorts;
            }
        });
        ShadowAudioTrack.addAudioDataListener(player);
        app.logIn(USER, "secret");
        app.startService();
        app.awaitBroadcast("com.elvalio.dialer.dialpad_intent_filter",
                "com.elvalio.itelmobiledialer.message.update_registration_image", true);
        app.server.addUser(OTHER, "other-secret");
        other = new TestRtpPeer(OTHER, "other-secret", app.server.getSipPort());
        assertEquals(200, other.register());
    }

    @After
    public void tearDown() {
        // hangs up as the call screen does, so the next test starts without a call
        app.send("from_call", "reject");
        app.await("the call to end", () -> SIPProvider.callState == CallState.READY);
        app.stopService();
        other.close();
        ShadowAudioTrack.removeAudioDataListener(player);
        ShadowAudioRecord.clearSource();
    }

    /** Calls the other user, who answers at once; returns the app's INVITE. */
    private SipMessage connect() throws Exception {
        app.send("startcall", OTHER);
        SipMessage invite = other.awaitInvite();
        assertNotNull(invite);
        app.await("the call to connect", () -> SIPProvider.callState == CallState._200_OK);
        return invite;
    }

    private static boolean isTone(byte[] packet) {
        return TestRtpPeer.payloadType(packet) == 0 && packet.length > 12 && packet[12] != SILENCE;
    }

    private static boolean isSilence(byte[] packet) {
        if (TestRtpPeer.payloadType(packet) != 0 || packet.length <= 12) {
            return false;
        }
        for (int i = 12; i < packet.length; i++) {
            if (packet[i] != SILENCE) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void connectedCallCarriesAudioBothWays() throws Exception {
        SipMessage invite = connect();

        assertNotNull("the microphone's audio reaches the other side", other.awaitPacket(CallMediaTest::isTone));
        other.sendAudio(invite, (byte) 0x10, 10);
        app.await("the other side's audio to play", played::get);
    }

    @Test
    public void muteSendsSilence() throws Exception {
        connect();
        assertNotNull(other.awaitPacket(CallMediaTest::isTone));

        app.send("from_call", "start_mute");

        assertNotNull("silence instead of the microphone", other.awaitPacket(CallMediaTest::isSilence));
    }

    @Test
    public void keyPressGoesOutAsTelephoneEvent() throws Exception {
        connect();

        app.send("send_dtmf", "7");

        byte[] end = other.awaitPacket(packet -> TestRtpPeer.payloadType(packet) == 101 && (packet[13] & 0x80) != 0);
        assertNotNull("the end of the key press", end);
        assertEquals(7, end[12]);
    }
}
