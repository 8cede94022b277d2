/*
 * Runnable bound to one MessageFragment that closes the options area and the send options when
 * run. It only sets visibility, so running it twice changes nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ChatHideSendOptions
        implements Runnable
{
    ChatHideSendOptions(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // Like ChatHideOptions, but also hides the send options layout.
        fragment.optionsLayout.setVisibility(View.GONE);
        fragment.optionsOverlay.setVisibility(View.GONE);
        fragment.sendOptionsLayout.setVisibility(View.GONE);
    }

    final MessageFragment fragment;
}
