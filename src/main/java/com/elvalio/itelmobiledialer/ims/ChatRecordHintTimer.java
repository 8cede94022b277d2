/*
 * Countdown that, once started, switches the fragment from its hint view back to its action view
 * after 1.5 seconds; starting and cancelling the timer is done from outside.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;
import android.view.View;

final class ChatRecordHintTimer extends CountDownTimer
{
    ChatRecordHintTimer(MessageFragment fragment)
    {
        // Runs 1500 ms in total with 500 ms ticks. Ticks do nothing; only onFinish acts.
        super(1500L, 500L);
        this.fragment = fragment;
    }

    public final void onFinish()
    {
        // Posting to hintView runs the swap on the UI thread: the hint is hidden and the action
        // view is shown.
        fragment.hintView.post(new Runnable()
        {
            public final void run()
            {
                fragment.hintView.setVisibility(View.GONE);
                fragment.actionView.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void onTick(long millisUntilFinished)
    {
    }

    /**
     * The fragment whose hintView and actionView are switched, held for the whole life of the
     * timer.
     */
    final MessageFragment fragment;
}
