/*
 * Click handler for the top bar attach button. It holds the MessageFragment whose panels and popup
 * it changes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

final class ChatAttachButtonListener
        implements View.OnClickListener
{
    ChatAttachButtonListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // Top bar attach button. It closes a visible more panel, opens the attachment popup, then
        // always hides the bottom panel.
        if(fragment.morePanel.getVisibility() == View.VISIBLE)
            fragment.morePanel.setVisibility(View.GONE);
        MessageFragment.showAttachmentPopup(fragment);
        Log.d("MessageFragment", "topbar attach button clicked");
        // This runs after the popup is requested, whatever state the bottom panel was in.
        fragment.hideBottomPanel();
    }

    final MessageFragment fragment;
}
