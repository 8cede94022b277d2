package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to openChatInfo on the owning fragment.
 */
final class ChatInfoListener
        implements View.OnClickListener
{
    ChatInfoListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.openChatInfo(fragment);
    }

    final MessageFragment fragment;
}
