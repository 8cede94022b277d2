package com.elvalio.itelmobiledialer.media;

import android.content.Context;

/**
 * Plays the call's incoming audio, through the output audioRouter picks.
 */
public class MediaDataReceiver {

    public final BluetoothAudioHelper audioRouter;

    public MediaDataReceiver(Context context) {
        audioRouter = new BluetoothAudioHelper(context);
    }

    /** Plays the call's audio on the loudspeaker. */
    public void startSpeaker() {
        audioRouter.audioManager.setSpeakerphoneOn(true);
    }
}
