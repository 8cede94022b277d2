package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Same action as ChatInfoListener: it calls openChatInfo on the fragment.
 */
final class FragmentClickListener26
        implements View.OnClickListener
{
    FragmentClickListener26(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.openChatInfo(fragment);
    }

    final MessageFragment fragment;
}
