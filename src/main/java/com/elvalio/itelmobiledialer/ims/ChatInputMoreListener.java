/*
 * Click handler that passes the fragment it was built with to MessageFragment.showInputMorePopup;
 * the popup's content is set up there.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * The input's more button: opens the popup that asks the other party for their location.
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
