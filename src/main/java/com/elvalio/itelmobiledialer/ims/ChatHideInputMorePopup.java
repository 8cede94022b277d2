/*
 * Runnable bound to one MessageFragment that closes the input's more popup when run. It only sets
 * visibility, so running it twice changes nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ChatHideInputMorePopup
        implements Runnable
{
    ChatHideInputMorePopup(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // Hides the popup background together with the secondary popup.
        fragment.popupBackground.setVisibility(View.GONE);
        fragment.secondaryPopup.setVisibility(View.GONE);
    }

    final MessageFragment fragment;
}
