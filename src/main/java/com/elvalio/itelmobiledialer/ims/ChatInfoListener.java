/*
 * Click handler that passes the fragment it was built with to MessageFragment.openChatInfo; all
 * other work happens there.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The top bar's contact name and photo: a click opens the chat's info.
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
