package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class SipSendRunnable0 implements Runnable
{
    final String command;
    final DialerService dialerService;

    SipSendRunnable0(DialerService service, String command)
    {
    	dialerService = service;
        this.command = command;
    }

    public final void run()
    {
    	// commandType is static and shared with SipSendRunnable1, which sets 1, so it is set right
    	// before sending.
    	SIPProvider.commandType = 0;
    	dialerService.sipProvider.sendCommand(new ByteArray(command));
    }
}
