/*
 * A conversation calls start when the microphone is pressed and stop once when it is released. The
 * file name and start time are fixed when the object is built, so each recording gets its own
 * millisecond-stamped file and its own clock. start returns null when the recorder cannot be set
 * up; stop decides whether the file is kept.
 */
package com.elvalio.itelmobiledialer.ims;

import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.io.File;
import java.io.IOException;

/**
 * A voice message being recorded into the chat files' folder while a conversation's microphone
 * is held; the one-to-one and the group conversation record through it.
 */
final class VoiceRecorder {

    /** A hold shorter than this is dropped rather than sent. */
    private static final long SHORTEST_RECORDING_MS = 1000;

    final File file = new File(ProfileStorage.getStorageDir(), "voice_" + System.currentTimeMillis() + ".m4a");
    private final MediaRecorder recorder = new MediaRecorder();
    private final long startedAt = System.currentTimeMillis();

    /** Starts recording; null when nothing can record. */
    static VoiceRecorder start() {
        VoiceRecorder voice = new VoiceRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare before start.
            voice.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            voice.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            voice.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            voice.recorder.setOutputFile(voice.file.getAbsolutePath());
            voice.recorder.prepare();
            voice.recorder.start();
        } catch (IOException | RuntimeException e) {
            AppLog.d("cannot record: " + e);
            // Released on failure so the microphone is not held by a recorder nothing refers to.
            voice.recorder.release();
            return null;
        }
        return voice;
    }

    /** Ends the recording: true when held long enough to send the file, else the file is deleted. */
    boolean stop() {
        // Measured before stopping. Example: a 600 ms hold gives false and the file is deleted; a
        // 1500 ms hold keeps it.
        boolean held = System.currentTimeMillis() - startedAt >= SHORTEST_RECORDING_MS;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws when no usable audio was written, so such a recording is
            // treated as too short.
            held = false;
        }
        recorder.release();
        if (!held) {
            file.delete();
        }
        return held;
    }
}
