/*
 * Passes a tap on the selection menu button to MessageFragmentGroup.toggleSelectionMenu with this
 * listener's fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Selection menu button handler. It delegates to toggleSelectionMenu.
 */
final class GroupSelectionMenuClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupSelectionMenuClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        MessageFragmentGroup.toggleSelectionMenu(fragment);
    }
}
