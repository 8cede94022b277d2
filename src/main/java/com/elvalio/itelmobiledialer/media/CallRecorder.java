/*
 * Two feeds meet here. addPlayed stores incoming audio in a ring buffer. addSent, called once per
 * 20 ms sent frame, opens or closes the file as SIPProvider.recording says, then mixes and writes.
 * Every entry point locks the recorder, so the ring and the file are used by one thread at a time.
 * DtmfSender also calls close when its sending ends.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the call while SIPProvider.recording is set: the samples DtmfSender sends and the
 * samples MediaDataReceiver plays, mixed, into a WAV file (16-bit PCM, mono, 8 kHz) at
 * SIPProvider.recordFilePath. The sent frames pace the file, each taking as many of the played
 * samples waiting as it has samples. The header gets its sizes when the recording stops or the
 * call's audio ends.
 */
public class CallRecorder {

    /**
     * The RIFF size counts everything after the first 8 bytes, hence HEADER_SIZE - 8 + dataSize in
     * header.
     */
    private static final int HEADER_SIZE = 44;

    /** Played samples waiting for the next sent frames, a second at most; the oldest go first. */
    private final short[] played = new short[DtmfSender.SAMPLE_RATE];
    /**
     * Index of the oldest waiting sample; together with playedCount it marks a window that may
     * wrap past the end of played.
     */
    private int playedStart;
    private int playedCount;
    /**
     * One frame of output: two little-endian bytes per sample, 320 bytes for 160 samples.
     */
    private final byte[] frame = new byte[2 * DtmfSender.FRAME_SAMPLES];
    /** The open recording; null while none is made. */
    private RandomAccessFile file;
    /**
     * Bytes of samples written after the header, stored into it by close.
     */
    private int dataSize;

    /** Keeps size bytes of played audio (16-bit little-endian samples) for the next sent frames. */
    synchronized void addPlayed(byte[] pcm, int size) {
        if (file == null) {
            return;
        }
        // Stepping by two with i + 1 < size drops a trailing odd byte instead of reading past
        // size.
        for (int i = 0; i + 1 < size; i += 2) {
            // The ring is full at 8000 samples, one second, so the oldest sample is dropped;
            // played audio that outpaces the sent frames keeps only its latest second.
            if (playedCount == played.length) {
                playedStart = (playedStart + 1) % played.length;
                playedCount--;
            }
            // The low byte is masked and the high byte shifted with its sign, then cast: bytes
            // 0x34, 0x12 give 0x1234.
            played[(playedStart + playedCount++) % played.length] = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
        }
    }

    /**
     * Writes a frame of sent samples, mixed with the played ones waiting, while recording is set:
     * the file is opened on the first frame after recording is set and closed on the first one
     * after it is cleared.
     */
    synchronized void addSent(short[] samples) {
        // With recording set but no path yet, nothing is opened and the frame is skipped.
        if (SIPProvider.recording && file == null && SIPProvider.recordFilePath != null) {
            open(SIPProvider.recordFilePath);
        } else if (!SIPProvider.recording) {
            close();
        }
        if (file == null) {
            return;
        }
        for (int i = 0; i < samples.length; i++) {
            int sample = samples[i];
            // One played sample is consumed per sent sample; once they run out, the sent audio is
            // written alone.
            if (playedCount > 0) {
                sample += played[playedStart];
                playedStart = (playedStart + 1) % played.length;
                playedCount--;
            }
            // The sum is clamped to 16 bits: 30000 sent plus 10000 played becomes 32767, not a
            // wrapped negative value.
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            frame[2 * i] = (byte) sample;
            frame[2 * i + 1] = (byte) (sample >> 8);
        }
        try {
            file.write(frame, 0, 2 * samples.length);
            dataSize += 2 * samples.length;
        } catch (IOException e) {
            Log.e("CallRecorder", "cannot write the recording", e);
        }
    }

    /** Finishes the recording, if one is open: its header gets the sizes and the file is closed. */
    synchronized void close() {
        if (file == null) {
            return;
        }
        try {
            // The header is rewritten in place with the final sizes. Example: 10 s of audio is
            // 160000 data bytes, so the RIFF size becomes 160036.
            file.seek(0);
            file.write(header(dataSize));
            file.close();
        } catch (IOException e) {
            Log.e("CallRecorder", "cannot finish the recording", e);
        }
        file = null;
    }

    /** Starts a recording at path, replacing any file there; the header's sizes come with close. */
    private void open(String path) {
        try {
            file = new RandomAccessFile(path, "rw");
            // Mode rw keeps an existing file's bytes, so the file is truncated before the
            // placeholder header goes in.
            file.setLength(0);
            file.write(header(0));
        } catch (IOException e) {
            Log.e("CallRecorder", "cannot record to " + path, e);
            file = null;
            return;
        }
        dataSize = 0;
        // Played samples left from a previous recording are dropped so they are not mixed into the
        // start of this one.
        playedCount = 0;
    }

    /** The 44-byte header of a WAV file of dataSize bytes of 16-bit mono 8 kHz PCM. */
    private static byte[] header(int dataSize) {
        // PCM, one channel, the sample rate, bytes per second, bytes per sample, bits per sample
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(DtmfSender.SAMPLE_RATE).putInt(2 * DtmfSender.SAMPLE_RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize).array();
    }
}
