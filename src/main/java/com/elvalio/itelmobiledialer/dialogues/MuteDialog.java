/*
 * Each button gets its own MuteClick that carries its length, so all three share one write path. A
 * tap turns that length into an end time, writes it under both keys and closes the dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;

/**
 * Asks how long to mute one contact: 8 hours, 1 week or 1 year. The choice is stored in
 * ProfilePrefs as the time the mute ends (ms since the epoch), under both the ring key and the
 * notification key given; closing the dialog without a choice stores nothing.
 */
public class MuteDialog extends Dialog {

    /**
     * One hour in milliseconds, so 8 * HOUR is 28,800,000.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    private final String ringMuteKey;
    private final String notificationMuteKey;

    public MuteDialog(Context context, String ringMuteKey, String notificationMuteKey) {
        super(context);
        this.ringMuteKey = ringMuteKey;
        this.notificationMuteKey = notificationMuteKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mute_title);
        setContentView(R.layout.mute_dialog);

        findViewById(R.id.bMute8Hours).setOnClickListener(new MuteClick(8 * HOUR));
        findViewById(R.id.bMute1Week).setOnClickListener(new MuteClick(7 * 24 * HOUR));
        // The int factors stay small (365 * 24 = 8760) and are multiplied by the long HOUR in long
        // arithmetic, so one year (31,536,000,000 ms) does not overflow.
        findViewById(R.id.bMute1Year).setOnClickListener(new MuteClick(365 * 24 * HOUR));
    }

    private final class MuteClick implements View.OnClickListener {
        private final long duration;

        MuteClick(long duration) {
            this.duration = duration;
        }

        @Override
        public void onClick(View v) {
            // The end is counted from the tap, not from when the dialog opened: a tap at 1,000 ms
            // on the 8-hour button stores 28,801,000.
            long until = System.currentTimeMillis() + duration;
            ProfilePrefs.setLong(ringMuteKey, until);
            // Both keys get the same end time, so ringing and notifications come back together.
            ProfilePrefs.setLong(notificationMuteKey, until);
            dismiss();
        }
    }
}
