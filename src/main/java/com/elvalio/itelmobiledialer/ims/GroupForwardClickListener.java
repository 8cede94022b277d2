/*
 * Forwards the selected group messages by starting ForwardMessageActivity with their ids. An empty
 * selection only shows a toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.util.AppLog;

/**
 * Forward button handler. It hands the selected ids to ForwardMessageActivity and then ends
 * selection mode.
 */
final class GroupForwardClickListener implements View.OnClickListener
{
    final MessageFragmentGroup fragment;

    GroupForwardClickListener(MessageFragmentGroup fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(final View v)
    {
        // With nothing selected, the toast appears and selection mode stays on so the user can
        // pick messages.
        if (fragment.selectedMessageIds.size() == 0)
        {
            AppLog.show(fragment.getString(R.string.nothingToCopy));
            return;
        }
        Intent messageForwardIntent = new Intent(fragment.getActivity(), ForwardMessageActivity.class);
        // Ids go over as a String[] under KEY_FORWARDED_MESSAGES. KEY_IS_GROUP_MESSAGE set to true
        // tells the receiver they are group message ids.
        messageForwardIntent.putExtra("KEY_FORWARDED_MESSAGES", fragment.selectedMessageIds.toArray(new String[fragment.selectedMessageIds.size()]));
        messageForwardIntent.putExtra("KEY_IS_GROUP_MESSAGE", true);
        fragment.startActivity(messageForwardIntent);
        // Selection mode ends right after the forward screen is started; it does not wait for the
        // forward to finish.
        fragment.exitSelectionMode();
    }
}
