package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the overlay together with its label.
 */
final class MessageFragmentGroup$40 implements Runnable
{
    final MessageFragmentGroup fragment;

    MessageFragmentGroup$40(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        fragment.overlay.setVisibility(View.GONE);
        fragment.overlayLabel.setVisibility(View.GONE);
    }
}
