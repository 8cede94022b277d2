/*
 * Retries a failed group file download from a message row, building its arguments from the row's
 * view holder and the fragment's static group state.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Retry tap handler that always retries the download, whatever the delivery status.
 */
final class GroupDownloadClickListener implements View.OnClickListener
{
    /**
     * The row this listener was created for. Its message and adapter are read at tap time.
     */
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;

    GroupDownloadClickListener(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    /**
     * Because the fields are read at tap time, a holder rebound to another message retries that
     * message.
     */
    public final void onClick(final View v)
    {
        // Uses the same arguments as the status-1 branch of the other retry handler.
        MessageFragmentGroup.retryFileDownload(viewHolder.adapter.fragment, "filedownloadretry", "", MessageFragmentGroup.currentGroupId, viewHolder.message.content, viewHolder.message.messageType, viewHolder.message.phoneNumber, MessageFragmentGroup.isGroup);
    }
}
