/*
 * Runnable for one audio row's holder that clears the fragment's playing row when run.
 */
package com.elvalio.itelmobiledialer.ims;

final class AudioPlaybackEnd
        implements Runnable
{
    AudioPlaybackEnd(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    public final void run()
    {
        // No row plays any more: -1 releases the player.
        MessageFragment.setPlayingPosition(holder.adapter.fragment, -1);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
