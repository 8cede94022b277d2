/*
 * The audio manager is fetched once in the constructor and left public, so the call service can
 * drive SCO on it directly. stopSpeaker is the only routing done here.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the call's audio: loudspeaker, earpiece or a Bluetooth headset (DialerService starts
 * and stops Bluetooth SCO on audioManager itself).
 */
public class BluetoothAudioHelper {

    public final AudioManager audioManager;

    public BluetoothAudioHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Moves the call's audio from the loudspeaker back to the earpiece. */
    public void stopSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }
}
