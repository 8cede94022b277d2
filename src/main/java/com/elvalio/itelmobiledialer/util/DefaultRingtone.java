/*
 * Holds the shared state for ringing an incoming call: the system audio and vibrator services, a
 * main-thread handler, the chosen ringtone and the saved audio mode. The static ringing flag and
 * the ringtone field together gate playRunnable, which plays the tone and reposts itself every
 * second; clearing either one ends the loop at its next run. getDefaultUri and getVibrationPattern
 * are stateless helpers for choosing what to play and how to vibrate.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/**
 * What DialerService rings an incoming call with: the audio and vibration services, the ringtone
 * it chose, and the runnable that keeps that ringtone playing. DialerService sets ringtone and
 * ringing itself when a call comes in and clears them when it stops.
 */
public final class DefaultRingtone {

    /**
     * True while an incoming call is ringing.
     */
    public static boolean ringing = false;

    public final Context context;
    public final AudioManager audioManager;
    public final Vibrator vibrator;
    public final Handler handler;
    public Ringtone ringtone;

    /**
     * The audio mode from before the call, put back when a voice call stops ringing.
     */
    public final int savedMode;

    /**
     * Plays the ringtone and checks again every second, so a tone that ends is started again
     * while the call is still ringing.
     */
    public final Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so setting ringing to false or ringtone to null stops the loop
            // without removing the callback.
            if (ringing && ringtone != null) {
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public DefaultRingtone(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The main looper makes playRunnable run on the UI thread whichever thread builds this
        // object.
        handler = new Handler(Looper.getMainLooper());
        savedMode = audioManager.getMode();
    }

    /**
     * The device's default ringtone, as a URI string.
     */
    public static String getDefaultUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
    }

    /**
     * The repeating vibration for a vibration setting: 2 short, 3 long, any other the default
     * one. Setting 0 means off, and callers do not vibrate for it.
     */
    public static long[] getVibrationPattern(int type) {
        switch (type) {
            case 2:
                // Patterns follow Vibrator's format: wait 0 ms, vibrate 300 ms, pause 1000 ms,
                // then repeat as the caller asks.
                return new long[]{0, 300, 1000};
            case 3:
                return new long[]{0, 1500, 1000};
            default:
                return new long[]{0, 800, 1000};
        }
    }
}
