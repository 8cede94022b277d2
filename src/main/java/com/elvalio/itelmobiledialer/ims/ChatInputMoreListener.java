package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to showInputMorePopup on the owning fragment.
 */
final class ChatInputMoreListener
        implements View.OnClickListener
{
    ChatInputMoreListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.showInputMorePopup(fragment);
    }

    final MessageFragment fragment;
}
