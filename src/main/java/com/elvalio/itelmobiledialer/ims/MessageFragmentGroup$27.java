package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Attachment button handler. It delegates entirely to showAttachmentMenu.
 */
final class MessageFragmentGroup$27 implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    MessageFragmentGroup$27(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        MessageFragmentGroup.showAttachmentMenu(fragment);
    }
}
