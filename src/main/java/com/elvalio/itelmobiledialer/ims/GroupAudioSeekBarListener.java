/*
 * Seek bar listener that lets the user seek only on the row whose adapter position equals the
 * fragment's playingPosition; programmatic changes and the start or stop of a touch are ignored.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.SeekBar;

/**
 * Seek bar listener for an audio row.
 */
final class GroupAudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;

    GroupAudioSeekBarListener(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // Only user drags with an existing player act. Dragging on the playing row seeks the
        // player. On any other row the bar is reset to 0 and disabled.
        if (fromUser && viewHolder.adapter.fragment.player != null)
        {
            // Seeking uses the progress value directly as a player position, which fits because
            // the bar's max is set to the player's duration.
            if (viewHolder.adapter.fragment.playingPosition == viewHolder.getAdapterPosition())
                viewHolder.adapter.fragment.player.seekTo(progress);
            else
            {
                viewHolder.seekBar.setProgress(0);
                // Once disabled, the bar stays disabled until other code enables it again.
                viewHolder.seekBar.setEnabled(false);
            }
        }
    }

    public final void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    public final void onStopTrackingTouch(final SeekBar seekBar)
    {
    }
}
