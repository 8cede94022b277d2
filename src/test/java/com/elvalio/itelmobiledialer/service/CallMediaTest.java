/*
 * Checks a connected call's media by watching both ends of the audio path. The AudioRecord shadow
 * feeds a constant sample of 8000 as the microphone, the other user's SIP client inspects the RTP
 * packets it gets, and an AudioTrack listener flags when anything non-zero is played. connect()
 * places and answers the call in each test. tearDown hangs up and waits for READY, so the static
 * SIPProvider state is clean for the next test. The packet predicates read the payload past the
 * fixed 12-byte RTP header, using payload type 0 for PCMU and 101 for key events.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The audio of a call the app places to another user, once it is connected: RTP both ways,
 * mute, key presses and recording, as the call screen asks DialerService for them. The microphone (the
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

    /**
     * Set by the AudioTrack listener when a written buffer holds any non-zero byte; once set it
     * stays true for the rest of the test.
     */
    private final AtomicBoolean played = new AtomicBoolean();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        for (byte b : data) {
            if (b != 0) {
                played.set(true);
            }
        }
    };
    private TestSipUser other;

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every requested sample is filled with 8000 and the full size is reported as
                // read, so the app never sees a short or failed read.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 8000);
                return sizeInShorts;
            }
        });
        ShadowAudioTrack.addAudioDataListener(player);
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
    }

    @After
    public void tearDown() {
        // hangs up as the call screen does, so the next test starts without a call
        app.send("from_call", "reject");
        app.await("the call to end", () -> SIPProvider.callState == CallState.READY);
        app.stopService();
        other.close();
        // The listener and the source are static shadow state, so they are removed here or they
        // would feed the next test.
        ShadowAudioTrack.removeAudioDataListener(player);
        ShadowAudioRecord.clearSource();
    }

    /** Calls the other user, who answers at once with its RTP socket; returns the call. */
    private TestSipUser.Call connect() throws Exception {
        app.send("startcall", OTHER);
        TestSipUser.Call call = other.awaitCall();
        assertNotNull(call);
        other.answer(call);
        app.await("the call to connect", () -> SIPProvider.callState == CallState._200_OK);
        return call;
    }

    private static boolean isTone(byte[] packet) {
        // Only the first payload byte is checked, and any value other than silence counts as tone;
        // a packet of 12 bytes or fewer has no payload and never counts.
        return TestSipUser.payloadType(packet) == 0 && packet.length > 12 && packet[12] != SILENCE;
    }

    private static boolean isSilence(byte[] packet) {
        // Another payload type or an empty payload is rejected first, so an empty packet cannot
        // pass the all-silence loop by having nothing to check.
        if (TestSipUser.payloadType(packet) != 0 || packet.length <= 12) {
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
        TestSipUser.Call call = connect();

        assertNotNull("the microphone's audio reaches the other side", other.awaitPacket(CallMediaTest::isTone));
        other.sendAudio(call, (byte) 0x10, 10);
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
        // the audio has started: a key pressed before would be dropped with the sender's start
        assertNotNull(other.awaitPacket(CallMediaTest::isTone));

        app.send("send_dtmf", "7");

        // In a key-event payload the first byte after the header is the key, and the top bit of
        // the next byte marks the final packet. Waiting for that bit skips the packets sent while
        // the key is held.
        byte[] end = other.awaitPacket(packet -> TestSipUser.payloadType(packet) == 101 && (packet[13] & 0x80) != 0);
        assertNotNull("the end of the key press", end);
        assertEquals(7, end[12]);
    }

    @Test
    public void recordingKeepsBothSidesInTheCallLogsWavFile() throws Exception {
        TestSipUser.Call call = connect();
        app.send("CALL_RECORDING_IMMEDIATE_START_ACTION", "");
        File file = new File(SIPProvider.recordFilePath);
        // A WAV header takes 44 bytes, so a length past 44 means sample data has started.
        app.await("the recording to begin", () -> file.length() > 44);
        other.sendAudio(call, (byte) 0x10, 10);
        app.await("the other side's audio to play", played::get);
        // The size is taken after the other side's audio has played, so the next wait needs the
        // file to grow after that audio arrived.
        long size = file.length();
        app.await("the played audio to be recorded", () -> file.length() > size);
        app.send("CALL_RECORDING_IMMEDIATE_STOP_ACTION", "");
        app.send("from_call", "reject");

        app.await("the call log row", () -> app.row("log", "number = ?", OTHER) != null);
        assertEquals(file.getPath(), app.row("log", "number = ?", OTHER).getAsString("record_file_path"));
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size counts everything after its own 8 bytes of tag and size, and the data size
        // at offset 40 counts everything after the 44-byte header.
        assertEquals(wav.length - 8, data.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // PCM, mono, 8 kHz, 16 bits
        assertEquals(1, data.getShort(20));
        assertEquals(1, data.getShort(22));
        assertEquals(8000, data.getInt(24));
        assertEquals(16, data.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(wav.length - 44, data.getInt(40));
        // the microphone's 8000 alone, and mixed with the other side's mu-law 0x10 (-15996)
        boolean microphone = false;
        boolean both = false;
        // Samples are read as little-endian 16-bit values from the end of the header; the i + 1
        // bound skips an odd trailing byte.
        for (int i = 44; i + 1 < wav.length; i += 2) {
            microphone |= data.getShort(i) == 8000;
            // A sample of 8000 + (-15996) = -7996 shows both sides summed into one sample.
            both |= data.getShort(i) == 8000 - 15996;
        }
        assertTrue("the microphone is recorded", microphone);
        assertTrue("the other side is recorded with it", both);
    }
}
