/*
 * Answers a pending incoming call on a background thread. When the service's SIP provider holds a
 * stored INVITE, run() sends the 200 OK reply, sets the shared call state to OK and tells the
 * provider and its call listener that the call is connected by accepting.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

final class CallAcceptThread extends Thread
{
    final DialerService dialerService;

    CallAcceptThread(DialerService service)
    {
        super();
        dialerService = service;
    }

    public final void run()
    {
        try
        {
            if(dialerService.sipProvider != null)
            {
                SIPProvider provider = dialerService.sipProvider;
                // With no pending INVITE the thread ends without sending anything or changing
                // state.
                if(provider.pendingInvite != null)
                {
                    provider.sendOk(provider.pendingInvite);
                    SIPProvider.callState = CallState._200_OK;
                    provider.onCallAnswered(provider.remoteNumber.toString());
                    provider.callListener.setCallStatusText("");
                    provider.callListener.onCallConnected(DialerService.CallConnectedFrom.ACCEPT);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only printed, and the thread ends without retrying.
            e.printStackTrace();
        }
    }
}
