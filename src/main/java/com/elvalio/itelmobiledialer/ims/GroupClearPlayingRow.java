/*
 * Runnable that clears the playing row of the fragment that owns the given view holder, through
 * MessageFragmentGroup.setPlayingPosition.
 */
package com.elvalio.itelmobiledialer.ims;

/**
 * Sets the playing position to -1, which is never a valid adapter position, so no row matches it.
 */
final class GroupClearPlayingRow implements Runnable
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder;

    GroupClearPlayingRow(MessageFragmentGroup.MessageAdapter.MessageViewHolder viewHolder)
    {
        this.viewHolder = viewHolder;
    }

    public final void run()
    {
        MessageFragmentGroup.setPlayingPosition(viewHolder.adapter.fragment, -1);
    }
}
