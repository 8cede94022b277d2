/*
 * Action of the retry button on a file bubble. It sends the file message's transfer request to
 * DialerService again, picking upload or download from the message that is bound to the holder
 * when the button is tapped.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MediaRetryTransferClickListener
        implements View.OnClickListener
{
    MediaRetryTransferClickListener(MessageFragment.MessageAdapter.MediaViewHolder holder)
    {
        this.holder = holder;
    }

    /**
     * holder.message is read at tap time. If the holder has been rebound to another row, the retry
     * acts on that row's file and caller id.
     */
    public final void onClick(View view)
    {
        // Direction 1 retries a download with filedownloadretry. Any other direction retries an
        // upload with fileuploadretry.
        if(holder.message.direction == 1)
            MessageFragment.retryTransfer(holder.adapter.fragment, "filedownloadretry", MessageFragment.currentNumber, "", holder.message.mediaPath, holder.message.callId, holder.message.body);
        else
            MessageFragment.retryTransfer(holder.adapter.fragment, "fileuploadretry", MessageFragment.currentNumber, "", holder.message.mediaPath, holder.message.callId, holder.message.body);
    }

    final MessageFragment.MessageAdapter.MediaViewHolder holder;
}
