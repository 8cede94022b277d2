/*
 * Restores the mic button once recording ends. When the 1500 ms countdown finishes, it hides the
 * recording indicator and shows the mic again.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;
import android.view.View;

/**
 * Fires once, 1500 ms after start. The 500 ms ticks do nothing.
 */
final class GroupRecordingIndicatorTimer extends CountDownTimer
{
    final MessageFragmentGroup fragment;

    GroupRecordingIndicatorTimer(MessageFragmentGroup fragment)
    {
        // The total is 1500 ms with a 500 ms tick interval. onTick is empty, so only the total
        // time matters.
        super(1500L, 500L);
        this.fragment = fragment;
    }

    public final void onTick(final long l)
    {
    }

    /**
     * Posting runs the swap on the UI thread, wherever onFinish was called from.
     */
    public final void onFinish()
    {
        // Posting through the indicator view queues the visibility swap on its UI thread.
        fragment.recordingIndicator.post(new Runnable()
        {
            public final void run()
            {
                fragment.recordingIndicator.setVisibility(View.GONE);
                fragment.micButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
