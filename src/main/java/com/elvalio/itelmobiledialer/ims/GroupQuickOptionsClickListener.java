/*
 * Passes a tap on the quick options button to MessageFragmentGroup.showQuickOptions with this
 * listener's fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Quick options button handler. It delegates entirely to showQuickOptions.
 */
final class GroupQuickOptionsClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupQuickOptionsClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        MessageFragmentGroup.showQuickOptions(fragment);
    }
}
