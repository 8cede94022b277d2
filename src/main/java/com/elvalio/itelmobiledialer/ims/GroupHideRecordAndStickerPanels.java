/*
 * Task that clears the record and sticker panels in one step while keeping the attachment panel on
 * screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the sticker and record panels and leaves the attachment panel as it is.
 */
final class GroupHideRecordAndStickerPanels implements Runnable
{
    final MessageFragmentGroup fragment;

    GroupHideRecordAndStickerPanels(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // GONE frees the layout space of both panels.
        fragment.stickerPanel.setVisibility(View.GONE);
        fragment.recordPanel.setVisibility(View.GONE);
    }
}
