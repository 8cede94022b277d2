/*
 * Click handler that passes every tap to MessageFragment.toggleMoreActions for the fragment given
 * at construction, and keeps no state of its own.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The selection bar's more button: shows or hides the copy, forward and share actions.
 */
final class ChatMoreActionsListener
        implements View.OnClickListener
{
    ChatMoreActionsListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.toggleMoreActions(fragment);
    }

    final MessageFragment fragment;
}
