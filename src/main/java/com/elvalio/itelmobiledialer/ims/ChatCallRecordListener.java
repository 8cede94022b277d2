/*
 * Click handler on a call record row. It calls the conversation's number back, choosing voice or
 * video from the contentType captured when the listener was made.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.DialerUtil;

final class ChatCallRecordListener
        implements View.OnClickListener
{
    ChatCallRecordListener(MessageFragment.MessageAdapter.CallViewHolder holder, String contentType)
    {
        this.holder = holder;
        this.contentType = contentType;
    }

    public final void onClick(View view)
    {
        // A content type containing "audio" starts a voice call to the current number. Anything
        // else starts a video call.
        if(contentType.contains("audio"))
            DialerUtil.makeCall(holder.adapter.fragment.getActivity(), MessageFragment.currentNumber);
        else
            DialerUtil.startVideoCall(holder.adapter.fragment.getActivity(), MessageFragment.currentNumber);
    }

    final  MessageFragment.MessageAdapter.CallViewHolder holder;
    /**
     * Fixed at construction, so a rebound row needs a new listener to change the call kind.
     */
    final  String contentType;
}
