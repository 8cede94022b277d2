/*
 * Click handler for the selection-mode forward action. It copies the fragment's selectedMessageIds
 * into an Intent and ends selection mode after the activity is started.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;

/**
 * Opens ForwardMessageActivity with the selected message ids.
 */
final class ChatForwardSelectedListener
        implements View.OnClickListener
{
    ChatForwardSelectedListener(MessageFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        // The forward log lines carry timestamps so each step can be timed.
        Log.w("forward","forwarding "+System.currentTimeMillis());
        // An empty selection shows the nothing-to-copy hint and starts nothing.
        if(fragment.selectedMessageIds.size() == 0)
            AppLog.show(fragment.getString(R.string.nothingToCopy));
        else
       {
           Intent intent = new Intent(fragment.getActivity(), ForwardMessageActivity.class);

           Log.w("forward","forwarding1 "+System.currentTimeMillis());
           // Ids travel as a String array under KEY_FORWARDED_MESSAGES. KEY_IS_GROUP_MESSAGE is
           // always false from here.
           String[] messageIds = fragment.selectedMessageIds.toArray(new String[fragment.selectedMessageIds.size()]);

           Log.w("forward","forwarding2 "+System.currentTimeMillis());
           intent.putExtra("KEY_FORWARDED_MESSAGES", messageIds);

           Log.w("forward","forwarding3 "+System.currentTimeMillis());
           intent.putExtra("KEY_IS_GROUP_MESSAGE", false);

           Log.w("forward","forwarding4 "+System.currentTimeMillis());
           fragment.startActivity(intent);

           Log.w("forward","forwarding5 "+System.currentTimeMillis());
           // The ids are already copied into the intent, so clearing the selection here does not
           // affect what is forwarded.
           fragment.exitSelectionMode();
           Log.w("forward","forwarding6 "+System.currentTimeMillis());
       }

    }

    final MessageFragment fragment;
}
