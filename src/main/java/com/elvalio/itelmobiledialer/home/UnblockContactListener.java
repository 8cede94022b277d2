/*
 * Click handler that requests unblocking of one fixed number by calling
 * BlockListManager.ContactBlockBroadcasts.sendUnblockBroadcast with the owning fragment's
 * activity; the click changes no state held here.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager;

final class UnblockContactListener implements View.OnClickListener
{
    final CallLogFragment.CallLogListAdapter.CallLogItemHolder holder;
    final String number;

    UnblockContactListener(CallLogFragment.CallLogListAdapter.CallLogItemHolder callLogItemHolder, String phoneNo)
    {
        holder = callLogItemHolder;
        number = phoneNo;
    }

    @Override
    public final void onClick(View view)
    {
        BlockListManager.ContactBlockBroadcasts.sendUnblockBroadcast(holder.adapter.fragment.getActivity(), number);
    }
}
