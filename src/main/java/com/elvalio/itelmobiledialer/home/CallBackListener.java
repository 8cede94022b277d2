/*
 * Click handler for a call-log row that calls back the record's contact by passing its lookup key
 * and number to CallHelper.callContact.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.model.CallRecord;
import com.elvalio.itelmobiledialer.util.CallHelper;

final class CallBackListener implements View.OnClickListener
{
    final CallLogFragment.CallLogListAdapter.CallLogItemHolder holder;
    final CallRecord record;

    CallBackListener(CallLogFragment.CallLogListAdapter.CallLogItemHolder callLogItemHolder, CallRecord callRecord)
    {
        holder = callLogItemHolder;
        record = callRecord;
    }

    @Override
    public final void onClick(View view)
    {
        // The activity is reached through holder.adapter.fragment on each click rather than
        // stored, so it is null once the fragment is detached.
        CallHelper.callContact(holder.adapter.fragment.getActivity(), record.lookupKey, record.number);
    }
}
