package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class SipSendRunnable1 implements Runnable
{
    final String command;
    final DialerService dialerService;

    SipSendRunnable1(DialerService service, String command)
    {
    	dialerService = service;
        this.command = command;
    }

    public final void run()
    {
    	// commandType is static and shared with SipSendRunnable0, which sets 0, so it is set right
    	// before sending.
    	SIPProvider.commandType = 1;
        dialerService.sipProvider.sendCommand(new ByteArray(command));
    }
}
