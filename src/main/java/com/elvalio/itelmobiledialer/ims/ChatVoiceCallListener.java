/*
 * Click handler for the top bar call button. It logs the tap, closes a visible bottom panel and
 * places a voice call through DialerUtil to the static MessageFragment.currentNumber.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

import com.elvalio.itelmobiledialer.util.DialerUtil;

final class ChatVoiceCallListener
        implements View.OnClickListener
{
    ChatVoiceCallListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        Log.d("MessageFragment", "topbar call button clicked");
        // Top bar call button. It hides an open bottom panel, then calls the static
        // MessageFragment.currentNumber.
        if(fragment.bottomPanel.getVisibility() == View.VISIBLE)
            fragment.hideBottomPanel();
        DialerUtil.makeCall(fragment.getActivity(), MessageFragment.currentNumber);
    }

    final MessageFragment fragment;
}
