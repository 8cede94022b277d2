/*
 * Handles a tap on the message input. It clears the reply bar, the sticker panel and the options
 * menu so they get out of the way of typing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the reply bar if it is visible. Then it always hides the sticker panel and the options
 * menu.
 */
final class GroupInputClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupInputClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // The visibility check makes the reply bar change a no-op when the bar is already hidden.
        if (fragment.replyBar.getVisibility() == View.VISIBLE)
        {
            fragment.replyBar.setVisibility(View.GONE);
        }
        MessageFragmentGroup.hideStickerPanel(fragment);
        fragment.hideOptionsMenu();
    }
}
