package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to toggleMoreActions on the owning fragment.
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
