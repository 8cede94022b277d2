/*
 * start reads the codec from the remote SDP, then runs send on a new thread. stop clears the
 * sender field, interrupts the thread and waits up to a second. The loop keeps its own RTP
 * sequence, timestamp and SSRC, all random at first. On each 20 ms step it sends either a voice
 * packet or one stage of a key press taken from pendingEvents. The timestamp advances by a frame
 * on every step, key press or hold, so the stream's clock keeps running through them. However the
 * loop ends, the microphone is released and the CallRecorder's file is closed.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The call's outgoing audio: the microphone in RTP packets of 20 ms, G.711 (PCMU, or PCMA when
 * the other side's SDP lists that first), and key presses (DTMF) as RFC 4733 telephone events
 * (payload type 101) on the same stream. While muted the packets carry silence; while the call
 * is on hold (SIPProvider.onHold) nothing is sent. What is sent goes to the call's CallRecorder
 * too, a frame at a time (silence for key presses and hold), and the recording ends with the
 * sending.
 */
public class DtmfSender {

    /**
     * The G.711 rate; CallRecorder's WAV header and its one-second ring use it too.
     */
    static final int SAMPLE_RATE = 8000;
    /** Samples in one packet: 20 ms. */
    static final int FRAME_SAMPLES = 160;
    /**
     * Static RTP payload types of the two G.711 codecs.
     */
    static final int PCMU = 0;
    static final int PCMA = 8;
    /** Payload type of telephone events, as this side's SDP offers them. */
    static final int TELEPHONE_EVENT = 101;
    /** How long a key press lasts, in samples: 160 ms. */
    static final int EVENT_SAMPLES = 8 * FRAME_SAMPLES;
    /** Volume of a key press, in -dBm0. */
    static final int EVENT_VOLUME = 10;
    /** The end of a key press goes out this many times, as RFC 4733 advises for lost packets. */
    static final int END_PACKETS = 3;
    /**
     * Captures the payload types after RTP/AVP, e.g. " 8 0 101" from "m=audio 4000 RTP/AVP 8 0
     * 101".
     */
    private static final Pattern AUDIO_FORMATS = Pattern.compile("m=audio \\d+ RTP/AVP((?: \\d+)+)");

    /** True while the microphone is muted: the call sends silence. */
    public volatile boolean muted = false;

    /** Key presses waiting to go out with the call's audio, as RFC 4733 event codes. */
    final ConcurrentLinkedQueue<Integer> pendingEvents = new ConcurrentLinkedQueue<>();

    /** The thread sending the current call's audio; null when no call sends. */
    private volatile Thread sender;

    /** Sends a key press: 0-9 for the digits, 10 for '*' and 11 for '#'. */
    public void sendDtmf(int event) {
        pendingEvents.add(event);
    }

    /**
     * Starts sending the microphone from socket to remote, in the codec the audio line of
     * remoteSdp (the other side's SDP) lists first of PCMU and PCMA, and to callRecorder.
     */
    public synchronized void start(final DatagramSocket socket, final InetSocketAddress remote, String remoteSdp,
            final CallRecorder callRecorder) {
        // A previous call's thread is told to end before the new one begins.
        stop();
        // Key presses queued for the previous call are not carried into this one.
        pendingEvents.clear();
        final int payloadType = payloadTypeOf(remoteSdp);
        sender = new Thread(new Runnable() {
            @Override
            public void run() {
                send(socket, remote, payloadType, callRecorder);
            }
        }, "DtmfSender");
        sender.start();
    }

    /** Stops sending; the key presses not sent yet are dropped with the next start. */
    public synchronized void stop() {
        Thread thread = sender;
        // Clearing the field first ends the loop even if the interrupt is missed, since the loop
        // runs only while sender is its own thread.
        sender = null;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits at most a second; the old thread may still be finishing when stop returns.
                thread.join(1000L);
            } catch (InterruptedException e) {
                // The interrupt is restored so the caller's thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** PCMU or PCMA, whichever the SDP's audio line lists first; PCMU when it lists neither. */
    static int payloadTypeOf(String sdp) {
        Matcher formats = AUDIO_FORMATS.matcher(sdp);
        // find stops at the first match, so only the first audio line counts.
        if (formats.find()) {
            // Formats are tried in the order listed: "8 0 101" gives PCMA, "0 8" gives PCMU, and
            // "101" alone falls through to PCMU.
            for (String format : formats.group(1).trim().split(" ")) {
                if (format.equals(String.valueOf(PCMU)) || format.equals(String.valueOf(PCMA))) {
                    return Integer.parseInt(format);
                }
            }
        }
        return PCMU;
    }

    /**
     * Reads 20 ms of the microphone at a time and sends it, or the next part of a key press
     * when one is waiting, until stop or the closing of socket; callRecorder gets each frame.
     */
    private void send(DatagramSocket socket, InetSocketAddress remote, int payloadType, CallRecorder callRecorder) {
        // At least 3200 bytes, ten frames of 16-bit samples, so the recorder can buffer while a
        // step runs late.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 10 * 2 * FRAME_SAMPLES);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        Random random = new Random();
        // Random starting values; the masks keep timestamp and SSRC as unsigned 32-bit numbers.
        int sequence = random.nextInt(0x10000);
        long timestamp = random.nextInt() & 0xFFFFFFFFL;
        long ssrc = random.nextInt() & 0xFFFFFFFFL;
        short[] samples = new short[FRAME_SAMPLES];
        // The 12-byte RTP header plus one byte per sample, since G.711 codes each sample in 8
        // bits.
        byte[] packet = new byte[12 + FRAME_SAMPLES];
        // -1 means no key press is in progress; eventTimestamp and eventDuration belong to the one
        // that is.
        int event = -1;
        long eventTimestamp = 0;
        int eventDuration = 0;
        try {
            recorder.startRecording();
            // a device's microphone paces the reads; the clock keeps the pace where it does not
            long next = System.currentTimeMillis();
            while (sender == Thread.currentThread()) {
                // A short or failed read leaves read below FRAME_SAMPLES, or negative, and the
                // missing samples are sent as silence further down.
                int read = recorder.read(samples, 0, FRAME_SAMPLES);
                // next moves exactly 20 ms per frame, so after a late step the following steps
                // skip the sleep until the schedule is caught up.
                next += 20;
                long wait = next - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                // On hold nothing goes out and pending key presses stay queued, but the recording
                // still gets silence and the timestamp still moves.
                if (SIPProvider.onHold) {
                    Arrays.fill(samples, (short) 0);
                    callRecorder.addSent(samples);
                    timestamp += FRAME_SAMPLES;
                    continue;
                }
                // A new key press is taken only once the previous one has finished, so presses
                // never overlap.
                if (event < 0 && !pendingEvents.isEmpty()) {
                    event = pendingEvents.poll();
                    eventTimestamp = timestamp;
                    eventDuration = 0;
                }
                if (event >= 0) {
                    // one event, stamped with its start; the first packet has the marker bit
                    eventDuration += FRAME_SAMPLES;
                    // Example: 1280 samples take eight frames. Frames one to seven send one packet
                    // each, with durations 160 to 1120, and the eighth sends three end packets at
                    // 1280: ten packets in all.
                    boolean end = eventDuration >= EVENT_SAMPLES;
                    for (int i = 0; i < (end ? END_PACKETS : 1); i++) {
                        // The marker is set only on the first packet, where eventDuration is still
                        // one frame; every packet of a press carries eventTimestamp, its start.
                        writeHeader(packet, eventDuration == FRAME_SAMPLES, TELEPHONE_EVENT, sequence++, eventTimestamp, ssrc);
                        packet[12] = (byte) event;
                        // The top bit is the end flag; the low bits carry EVENT_VOLUME.
                        packet[13] = (byte) ((end ? 0x80 : 0) | EVENT_VOLUME);
                        // Duration in samples, big-endian in 16 bits.
                        packet[14] = (byte) (eventDuration >> 8);
                        packet[15] = (byte) eventDuration;
                        socket.send(new DatagramPacket(packet, 16, remote));
                    }
                    if (end) {
                        event = -1;
                    }
                    // The recording hears silence while a key press is sent in place of voice.
                    Arrays.fill(samples, (short) 0);
                } else {
                    writeHeader(packet, false, payloadType, sequence++, timestamp, ssrc);
                    for (int i = 0; i < FRAME_SAMPLES; i++) {
                        // Muted frames and samples past a short read are zero; samples is
                        // overwritten so the recorder gets exactly what was sent.
                        int sample = muted || i >= read ? 0 : samples[i];
                        samples[i] = (short) sample;
                        packet[12 + i] = payloadType == PCMA ? linearToAlaw(sample) : linearToUlaw(sample);
                    }
                    socket.send(new DatagramPacket(packet, 12 + FRAME_SAMPLES, remote));
                }
                // Voice and key press frames both reach the recorder here, hold frames above, so
                // the file is paced at one frame per step.
                callRecorder.addSent(samples);
                timestamp += FRAME_SAMPLES;
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (IOException e) {
            // the socket was closed: the call is over
            Log.i("DtmfSender", "audio sending ended: " + e.getMessage());
        } finally {
            // Runs on every exit (interrupt, socket error or the field check), so the microphone
            // is released and the recording finished however the loop ends.
            recorder.stop();
            recorder.release();
            callRecorder.close();
        }
    }

    /** The 12-byte RTP header: version 2, no padding, extension or CSRC. */
    private static void writeHeader(byte[] packet, boolean marker, int payloadType, int sequence, long timestamp, long ssrc) {
        // 0x80 is version 2, with padding, extension and CSRC count all zero.
        packet[0] = (byte) 0x80;
        // Marker in the top bit, payload type in the low seven.
        packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        // Only the low 16 bits of sequence are written, so it wraps at 65536 without masking.
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        // Only the low 32 bits of timestamp and SSRC are written, big-endian, so the counters wrap
        // on their own.
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
    }

    /** G.711 mu-law of a 16-bit sample. */
    static byte linearToUlaw(int sample) {
        // 0x80 for a negative sample, 0 otherwise.
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        // Clipping at 32635 keeps the biased magnitude at most 32767, so it fits the bits the
        // search below looks at.
        sample = Math.min(sample, 32635) + 0x84;
        int exponent = 7;
        // Finds the highest set bit from bit 14 down to bit 8; exponent is its position minus 7,
        // and 0 when none of them is set.
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        // The four bits just below that top bit.
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        // The code is sent inverted. Example: sample 0 becomes 132, exponent 0, mantissa 0, and is
        // sent as 0xFF.
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    /** G.711 A-law of a 16-bit sample. */
    static byte linearToAlaw(int sample) {
        // A-law works on 13 bits, so the three low bits are dropped.
        int pcm = sample >> 3;
        int mask = 0xD5;
        if (pcm < 0) {
            mask = 0x55;
            // A negative sample uses its magnitude minus one, and a mask without the sign bit.
            pcm = -pcm - 1;
        }
        int segment = 0;
        // segment is the smallest one with pcm below 32 << segment. Example: pcm 100 gives segment
        // 2, being at least 64 but below 128.
        while (segment < 8 && pcm > (0x20 << segment) - 1) {
            segment++;
        }
        // A 16-bit input gives pcm at most 4095, below 32 << 7, so only larger ints reach this
        // clip.
        if (segment >= 8) {
            return (byte) (0x7F ^ mask);
        }
        // Segments 0 and 1 keep bits 1 to 4; higher segments keep the four bits above the
        // segment's shift. Example: sample 0 gives value 0, sent as 0xD5.
        int value = segment << 4 | (segment < 2 ? (pcm >> 1) & 0x0F : (pcm >> segment) & 0x0F);
        return (byte) (value ^ mask);
    }
}
