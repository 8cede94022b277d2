package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class FragmentRunnable48
        implements Runnable
{
    FragmentRunnable48(MessageFragment fragment1)
    {
        fragment = fragment1;
    }

    public final void run()
    {
        // Like FragmentRunnable47, but also hides the send options layout.
        fragment.optionsLayout.setVisibility(View.GONE);
        fragment.optionsOverlay.setVisibility(View.GONE);
        fragment.sendOptionsLayout.setVisibility(View.GONE);
    }

    final MessageFragment fragment;
}
