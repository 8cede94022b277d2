/*
 * Click handler that opens an SMS to one fixed number through DialerUtil.sendSms, taking the
 * activity from the holder, adapter and fragment chain at click time.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.DialerUtil;

final class SendSmsListener implements View.OnClickListener
{
    final CallLogFragment.CallLogListAdapter.CallLogItemHolder holder;
    final String number;

    SendSmsListener(CallLogFragment.CallLogListAdapter.CallLogItemHolder callLogItemHolder, String phoneNumber)
    {
        holder = callLogItemHolder;
        number = phoneNumber;
    }

    @Override
    public final void onClick(View view)
    {
        DialerUtil.sendSms(holder.adapter.fragment.getActivity(), number);
    }
}
