/*
 * Asks the SIP provider for switch information on a separate thread. It does nothing when no
 * provider exists and only prints any exception.
 */
package com.elvalio.itelmobiledialer.service;

final class OperatorInfoRequest extends Thread
{
    final DialerService dialerService;

    OperatorInfoRequest(DialerService service)
    {
        super();
        dialerService = service;
    }

    public final void run()
    {
        try
        {
            if(dialerService.sipProvider != null)
                dialerService.sipProvider.requestSwitchInfo();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
