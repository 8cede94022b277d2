/*
 * Runnable bound to one MessageFragment that closes the options area when run. It only sets
 * visibility, so running it twice changes nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ChatHideOptions
        implements Runnable
{
    ChatHideOptions(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // Hides the options layout and its overlay, leaving the menu layout as it is.
        fragment.optionsLayout.setVisibility(View.GONE);
        fragment.optionsOverlay.setVisibility(View.GONE);
    }

    final MessageFragment fragment;
}
