/*
 * Task that hides the chat overlay and its label view in one step, for posting to the UI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the overlay together with its label.
 */
final class GroupHideOverlayLabel implements Runnable
{
    final MessageFragmentGroup fragment;

    GroupHideOverlayLabel(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // The hint view is left as it is; GroupHideOverlayHint handles that pairing.
        fragment.overlay.setVisibility(View.GONE);
        fragment.overlayLabel.setVisibility(View.GONE);
    }
}
