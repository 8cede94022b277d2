package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Forwards every click to showInputMorePopup on the owning fragment.
 */
final class FragmentClickListener33
        implements View.OnClickListener
{
    FragmentClickListener33(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        MessageFragment.showInputMorePopup(fragment);
    }

    final MessageFragment fragment;
}
