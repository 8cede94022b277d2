/*
 * Runnable bound to one MessageFragment that closes the whole more-actions area when run. It only
 * sets visibility, so running it twice changes nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ChatHideMoreActions
        implements Runnable
{
    ChatHideMoreActions(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // Hides the menu, options and overlay together.
        fragment.menuLayout.setVisibility(View.GONE);
        fragment.optionsLayout.setVisibility(View.GONE);
        fragment.optionsOverlay.setVisibility(View.GONE);
    }

    final MessageFragment fragment;
}
