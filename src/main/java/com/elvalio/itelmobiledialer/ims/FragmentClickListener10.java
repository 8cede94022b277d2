package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to toggleMoreActions on the owning fragment.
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
        MessageFragment.toggleMoreActions(fragment);
    }

    final MessageFragment fragment;
}
