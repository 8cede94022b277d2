/*
 * Click handler that dials one fixed number through DialerUtil.makeCall, using the activity of the
 * fragment that owns the row's adapter, looked up at click time.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.DialerUtil;

final class CallNumberListener implements View.OnClickListener
{
    final CallLogFragment.CallLogListAdapter.CallLogItemHolder holder;
    final String number;

    CallNumberListener(CallLogFragment.CallLogListAdapter.CallLogItemHolder callLogItemHolder, String phoneNo)
    {
        holder = callLogItemHolder;
        number = phoneNo;
    }

    @Override
    public final void onClick(View view)
    {
        DialerUtil.makeCall(holder.adapter.fragment.getActivity(), number);
    }
}
