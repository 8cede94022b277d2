/*
 * Click action on the body of a received file message whose file is not on this device. Through
 * retryTransfer it asks DialerService to fetch the file again for the conversation on screen, with
 * an empty group.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MediaDownloadClickListener
        implements View.OnClickListener
{
    MediaDownloadClickListener(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    public final void onClick(View view)
    {
        // Always retries as a download, whatever the direction, unlike MediaRetryTransferClickListener.
        MessageFragment.retryTransfer(holder.adapter.fragment, "filedownloadretry", MessageFragment.currentNumber, "", holder.message.mediaPath, holder.message.callId, holder.message.body);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
