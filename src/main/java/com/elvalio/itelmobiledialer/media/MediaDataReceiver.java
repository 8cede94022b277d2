/*
 * Runs one background thread per call that reads RTP datagrams from the call's socket, strips the
 * RTP header, turns each G.711 byte into a 16-bit sample, and writes the samples to an AudioTrack
 * and the CallRecorder. start and stop are synchronized. start always stops the previous thread
 * first, and a thread keeps looping only while the receiver field still points to it. The socket's
 * 200 ms timeout lets the loop notice when that field changes, and closing the socket ends the
 * loop through an IOException.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Plays the call's incoming audio, through the output audioRouter picks: the G.711 RTP packets
 * (PCMU or PCMA, by their payload type) that reach the call's RTP socket go to an AudioTrack on
 * the voice call stream. Other payload types (telephone events) are skipped, and nothing is
 * played while the call is on hold (SIPProvider.onHold). What is played goes to the call's
 * CallRecorder too.
 */
public class MediaDataReceiver {

    /**
     * Built once per receiver; startSpeaker reaches the AudioManager through it.
     */
    public final BluetoothAudioHelper audioRouter;

    /** The thread playing the current call's audio; null when no call plays. */
    private volatile Thread receiver;

    public MediaDataReceiver(Context context) {
        audioRouter = new BluetoothAudioHelper(context);
    }

    /** Plays the call's audio on the loudspeaker. */
    public void startSpeaker() {
        audioRouter.audioManager.setSpeakerphoneOn(true);
    }

    /** Starts playing the audio that arrives on socket, and giving it to callRecorder. */
    public synchronized void start(final DatagramSocket socket, final CallRecorder callRecorder) {
        // Clears and joins any previous thread first, so its loop sees it is no longer current
        // before the new one starts.
        stop();
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket, callRecorder);
            }
        }, "MediaDataReceiver");
        receiver.start();
    }

    /** Stops playing. */
    public synchronized void stop() {
        Thread thread = receiver;
        // Clearing the field before joining is what makes the old thread's loop condition fail.
        // The join waits at most one second, about five socket timeouts, and returns even if the
        // thread has not ended.
        receiver = null;
        if (thread != null) {
            try {
                thread.join(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Plays (and records) each audio packet socket receives, until stop or the closing of socket. */
    private void receive(DatagramSocket socket, CallRecorder callRecorder) {
        // The buffer holds at least ten frames of 2-byte samples, or the device minimum if that is
        // larger.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(DtmfSender.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 10 * 2 * DtmfSender.FRAME_SAMPLES);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, DtmfSender.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        // data takes one datagram; pcm is twice as long because each G.711 byte becomes two PCM
        // bytes.
        byte[] data = new byte[2048];
        byte[] pcm = new byte[2 * data.length];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        try {
            // wakes up now and then to see whether stop was called
            socket.setSoTimeout(200);
            track.play();
            while (receiver == Thread.currentThread()) {
                // Resets the usable length, since receive shrinks it to the size of the previous
                // datagram.
                packet.setLength(data.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                int length = packet.getLength();
                // The payload type is the low seven bits of the second header byte; the top bit is
                // the marker.
                int payloadType = data[1] & 0x7F;
                // 12 bytes is the fixed RTP header. Shorter packets, packets received while on
                // hold, and anything that is not PCMU or PCMA are dropped unplayed.
                if (length < 12 || SIPProvider.onHold || (payloadType != DtmfSender.PCMU && payloadType != DtmfSender.PCMA)) {
                    continue;
                }
                // the payload follows the CSRC list and the header extension; padding ends it
                int offset = 12 + 4 * (data[0] & 0x0F);
                if ((data[0] & 0x10) != 0) {
                    // Bytes 2 and 3 of the extension's 4-byte header give its length in 32-bit
                    // words. For example, a length of 1 moves the offset by 4 + 4 = 8 bytes.
                    offset += 4 + 4 * (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
                }
                if ((data[0] & 0x20) != 0) {
                    // The last byte of a padded packet is the count of padding bytes, itself
                    // included.
                    length -= data[length - 1] & 0xFF;
                }
                int size = 0;
                for (int i = offset; i < length; i++) {
                    int sample = payloadType == DtmfSender.PCMA ? alawToLinear(data[i]) : ulawToLinear(data[i]);
                    // Each sample is written low byte first, two pcm bytes per payload byte, so
                    // size ends at twice the payload length.
                    pcm[size++] = (byte) sample;
                    pcm[size++] = (byte) (sample >> 8);
                }
                // An empty payload, such as one that is all padding, writes nothing to the
                // recorder or the track.
                if (size > 0) {
                    callRecorder.addPlayed(pcm, size);
                    track.write(pcm, 0, size);
                }
            }
        } catch (IOException e) {
            // the socket was closed: the call is over
            Log.i("MediaDataReceiver", "audio receiving ended: " + e.getMessage());
        } finally {
            // Runs however the loop ends, so the track is stopped and released after stop, after a
            // closed socket, or after an unchecked exception.
            track.stop();
            track.release();
        }
    }

    /** The 16-bit sample of a G.711 mu-law byte. */
    static int ulawToLinear(byte value) {
        // Mu-law bytes are stored inverted. After inverting, bit 7 is the sign, bits 4–6 are the
        // shift and bits 0–3 are the step. Example: 0xFF inverts to 0, the magnitude is (0 + 0x84)
        // << 0 = 0x84, and the result is 0.
        int u = ~value & 0xFF;
        int magnitude = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84;
    }

    /** The 16-bit sample of a G.711 A-law byte. */
    static int alawToLinear(byte value) {
        // Here a set bit 7 gives a positive sample, the opposite of mu-law. Example: 0xD5 gives a
        // = 0x80, segment 0, magnitude 0 + 8 = 8, and a result of +8.
        int a = (value ^ 0x55) & 0xFF;
        int magnitude = (a & 0x0F) << 4;
        int segment = (a & 0x70) >> 4;
        if (segment == 0) {
            magnitude += 8;
        } else {
            // Segments 1 to 7 add 0x108 and double once per segment above 1. For example, step 0
            // in segment 1 gives 264, and in segment 2 it gives 528.
            magnitude = (magnitude + 0x108) << (segment - 1);
        }
        return (a & 0x80) != 0 ? magnitude : -magnitude;
    }
}
