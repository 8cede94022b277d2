/*
 * A Runnable for a handler or thread that marks the next command as type 1, then sends the stored
 * code through the service's SIPProvider, which reads commandType while it builds the INFO
 * request.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends a service code to the switch as a command of type 1 (its X-Command-Type header).
 */
final class TypeOneCommandSender implements Runnable
{
    final String command;
    final DialerService dialerService;

    TypeOneCommandSender(DialerService service, String command)
    {
    	dialerService = service;
        this.command = command;
    }

    public final void run()
    {
    	// commandType is static and shared with TypeZeroCommandSender, which sets 0, so it is set right
    	// before sending.
    	SIPProvider.commandType = 1;
        // dialerService.sipProvider must be set before run; the ByteArray holds the code text as
        // given.
        dialerService.sipProvider.sendCommand(new ByteArray(command));
    }
}
