package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MediaClickListener11
        implements View.OnClickListener
{
    MediaClickListener11(MessageFragment.MessageAdapter.MediaViewHolder mediaviewholder)
    {
        this.holder = mediaviewholder;
    }

    public final void onClick(View view)
    {
        // Direction 1 retries a download with filedownloadretry. Any other direction retries an
        // upload through access$7600.
        if(holder.message.direction == 1)
            MessageFragment.retryTransfer(holder.adapter.fragment, "filedownloadretry", MessageFragment.currentNumber, "", holder.message.mediaPath, holder.message.callId, holder.message.body);
        else
            MessageFragment.retryTransfer(holder.adapter.fragment, "fileuploadretry", MessageFragment.currentNumber, "", holder.message.mediaPath, holder.message.callId, holder.message.body);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
