package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to access$10700 on the owning fragment.
 */
final class FragmentClickListener10
        implements View.OnClickListener
{
    FragmentClickListener10(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.access$10700(fragment);
    }

    final MessageFragment fragment;
}
