package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to toggleEmoticonPanel on the owning fragment.
 */
final class ChatEmoticonButtonListener
        implements View.OnClickListener
{
    ChatEmoticonButtonListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.toggleEmoticonPanel(fragment);
    }

    final MessageFragment fragment;
}
