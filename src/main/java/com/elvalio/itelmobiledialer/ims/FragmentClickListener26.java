package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Same action as FragmentClickListener24: it calls access$2000 on the fragment.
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
        MessageFragment.access$2000(fragment);
    }

    final MessageFragment fragment;
}
