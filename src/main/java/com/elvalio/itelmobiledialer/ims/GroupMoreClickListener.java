/*
 * Opens the top bar's more menu, closing the options menu first so the two are never open
 * together.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

/**
 * Top bar "more" handler. An open options menu is hidden before the more menu is shown.
 */
final class GroupMoreClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupMoreClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        Log.d("MessageFragment", "topbar more button clicked");
        // The visibility check keeps hideOptionsMenu from running when the menu is already closed.
        if (fragment.optionsMenu.getVisibility() == View.VISIBLE)
        {
            fragment.hideOptionsMenu();
        }
        MessageFragmentGroup.showMoreMenu(fragment);
    }
}
