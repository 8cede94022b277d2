/*
 * Click handler that keeps its MessageFragmentGroup and passes it to the static
 * MessageFragmentGroup.showAttachmentMenu on every tap.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Attachment button handler. It delegates entirely to showAttachmentMenu.
 */
final class GroupAttachClickListener implements View.OnClickListener
{
    /**
     * Set once in the constructor.
     */
    final MessageFragmentGroup fragment;

    GroupAttachClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        MessageFragmentGroup.showAttachmentMenu(fragment);
    }
}
