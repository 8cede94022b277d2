/*
 * Handles a tap on a message row by switching its details view between shown and hidden.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * A tap shows the details view only when it is GONE. A visible or INVISIBLE view gets hidden.
 */
final class GroupMessageDetailsToggle implements View.OnClickListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;

    GroupMessageDetailsToggle(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    public final void onClick(final View v)
    {
        // Only GONE counts as hidden. A view left INVISIBLE by other code is set to GONE on the
        // first tap and shown on the second.
        if (viewHolder.detailsView.getVisibility() == View.GONE)
        {
            viewHolder.detailsView.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.detailsView.setVisibility(View.GONE);
        }
    }
}
