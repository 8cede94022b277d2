/*
 * Seek bar listener for one audio row. It compares the fragment's playingPosition with the
 * holder's adapter position to decide whether a drag moves the shared mediaPlayer or is rejected.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.SeekBar;

final class AudioSeekBarListener
        implements SeekBar.OnSeekBarChangeListener
{
    AudioSeekBarListener(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Only user drags with a live player act. On the playing row the drag seeks; on any other
        // row the bar resets to 0 and is disabled.
        if(fromUser && holder.adapter.fragment.mediaPlayer != null)
            if(holder.adapter.fragment.playingPosition == holder.getAdapterPosition())
                holder.adapter.fragment.mediaPlayer.seekTo(progress);
            else
            {
                holder.audioSeekBar.setProgress(0);
                holder.audioSeekBar.setEnabled(false);
            }
    }

    /**
     * Touch start and stop need no handling; all work happens per progress change.
     */
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
