package com.elvalio.itelmobiledialer.ims;

final class MediaRunnable9
        implements Runnable
{
    MediaRunnable9(MessageFragment.MessageAdapter.MediaViewHolder mediaviewholder)
    {
        this.holder = mediaviewholder;
    }

    public final void run()
    {
        // Calls access$7400 on the owning fragment with -1.
        MessageFragment.setPlayingPosition(holder.adapter.fragment, -1);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
