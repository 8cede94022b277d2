package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to access$3100 on the owning fragment.
 */
final class FragmentClickListener32
        implements View.OnClickListener
{
    FragmentClickListener32(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.access$3100(fragment);
    }

    final MessageFragment fragment;
}
