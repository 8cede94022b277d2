package com.elvalio.itelmobiledialer.ims;

final class FragmentRunnable23
        implements Runnable
{
    FragmentRunnable23(MessageFragment fragment1)
    {
        fragment = fragment1;
    }

    public final void run()
    {
        // 8 is View.GONE. It hides the menu, options and overlay together.
        fragment.menuLayout.setVisibility(8);
        fragment.optionsLayout.setVisibility(8);
        fragment.optionsOverlay.setVisibility(8);
    }

    final MessageFragment fragment;
}
