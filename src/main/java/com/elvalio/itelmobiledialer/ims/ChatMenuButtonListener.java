/*
 * Click handler for the top bar more button. It holds the MessageFragment whose bottom panel and
 * conversation menu it controls.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

final class ChatMenuButtonListener
        implements View.OnClickListener
{
    ChatMenuButtonListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        Log.d("MessageFragment", "topbar more button clicked");
        // Top bar more button. An open bottom panel is hidden before the conversation menu opens.
        if(fragment.bottomPanel.getVisibility() == View.VISIBLE)
            fragment.hideBottomPanel();
        // This is reached whether or not the bottom panel was open.
        MessageFragment.showConversationMenu(fragment);
    }

    final MessageFragment fragment;
}
