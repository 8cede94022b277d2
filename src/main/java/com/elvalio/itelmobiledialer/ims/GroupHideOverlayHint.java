/*
 * Task that hides the chat overlay and its hint view in one step, for posting to the UI.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the overlay together with its hint.
 */
final class GroupHideOverlayHint implements Runnable
{
    final MessageFragmentGroup fragment;

    GroupHideOverlayHint(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // The label view is left as it is; GroupHideOverlayLabel handles that pairing.
        fragment.overlay.setVisibility(View.GONE);
        fragment.overlayHint.setVisibility(View.GONE);
    }
}
