/*
 * AudioProgressUpdater writes both static fields together through updateProgress about every 100
 * ms and zeroes them through onPlaybackFinished when its polling ends. That makes them the one
 * shared record of which point playback has reached.
 */
package com.elvalio.itelmobiledialer.ims;

/**
 * The progress of the audio message playing in a conversation, kept while its row scrolls away,
 * so a row shown again for it takes up the seek bar where playback is.
 */
public final class AudioPlayer {

    /** Length of the message playing, in milliseconds; 0 when none plays. */
    static int duration;
    /** Position reached in it, in milliseconds. */
    static int position;

    /** Notes how far playback of the message (duration ms long) has got. */
    static void updateProgress(int duration, int position) {
        AudioPlayer.duration = duration;
        AudioPlayer.position = position;
    }

    /** Playback ended or was stopped: nothing plays. */
    static void onPlaybackFinished() {
        duration = 0;
        position = 0;
    }
}
