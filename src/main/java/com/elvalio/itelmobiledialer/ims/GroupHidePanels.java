/*
 * Task that closes the whole input panel area in one step by hiding all three bottom panels.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the attachment, record and sticker panels together.
 */
final class GroupHidePanels implements Runnable
{
    final MessageFragmentGroup fragment;

    GroupHidePanels(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // All three are set to GONE, so their layout space is freed, not just hidden.
        fragment.attachmentPanel.setVisibility(View.GONE);
        fragment.recordPanel.setVisibility(View.GONE);
        fragment.stickerPanel.setVisibility(View.GONE);
    }
}
