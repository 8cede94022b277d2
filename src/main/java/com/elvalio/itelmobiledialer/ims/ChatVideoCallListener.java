/*
 * Click handler that starts a video call through DialerUtil to the number in the static
 * MessageFragment.currentNumber, using the fragment only for its activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.DialerUtil;

final class ChatVideoCallListener
        implements View.OnClickListener
{
    ChatVideoCallListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // Video call to the static MessageFragment.currentNumber. Unlike the voice call button, it
        // hides no panel.
        DialerUtil.startVideoCall(fragment.getActivity(), MessageFragment.currentNumber);
    }

    final MessageFragment fragment;
}
