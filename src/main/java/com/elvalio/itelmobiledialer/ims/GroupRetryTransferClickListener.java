/*
 * Retries a failed file transfer from a message row. Which direction is retried depends on the
 * message's delivery status.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Retry tap handler for a file transfer.
 */
final class GroupRetryTransferClickListener implements View.OnClickListener
{
    /**
     * Read at tap time, so the retry uses whatever message the holder is bound to then.
     */
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;

    GroupRetryTransferClickListener(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    /**
     * Both calls take the same fragment, group id, content, type and phone number; only the action
     * key differs, and isGroup is added for the download.
     */
    public final void onClick(final View v)
    {
        // Delivery status 1 retries the download, which also passes isGroup. Any other status
        // retries the upload.
        if (viewHolder.message.deliveryStatus == 1)
            MessageFragmentGroup.retryFileDownload(viewHolder.adapter.fragment, "filedownloadretry", "", MessageFragmentGroup.currentGroupId, viewHolder.message.content, viewHolder.message.messageType, viewHolder.message.phoneNumber, MessageFragmentGroup.isGroup);
        else
            MessageFragmentGroup.retryFileUpload(viewHolder.adapter.fragment, "fileuploadretry", "", MessageFragmentGroup.currentGroupId, viewHolder.message.content, viewHolder.message.messageType, viewHolder.message.phoneNumber);
    }
}
