package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MediaClickListener12
        implements View.OnClickListener
{
    MediaClickListener12(MessageFragment.MessageAdapter.MediaViewHolder mediaviewholder)
    {
        this.holder = mediaviewholder;
    }

    public final void onClick(View view)
    {
        // Always retries as a download, whatever the direction, unlike MediaClickListener11.
        MessageFragment.retryTransfer(holder.adapter.fragment, "filedownloadretry", MessageFragment.currentNumber, "", holder.message.mediaPath, holder.message.callId, holder.message.body);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
