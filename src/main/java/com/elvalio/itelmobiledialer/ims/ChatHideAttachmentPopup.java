/*
 * Runnable bound to one MessageFragment that closes the attachment popup when run. It only sets
 * visibility, so running it twice changes nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ChatHideAttachmentPopup
        implements Runnable
{
    ChatHideAttachmentPopup(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void run()
    {
        // Hides the popup background together with the primary popup.
        fragment.popupBackground.setVisibility(View.GONE);
        fragment.primaryPopup.setVisibility(View.GONE);
    }

    final MessageFragment fragment;
}
