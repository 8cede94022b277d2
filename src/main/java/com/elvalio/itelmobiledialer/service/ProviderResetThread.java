/*
 * Resets the service's SIP provider on its own thread, and does nothing when no provider exists.
 */
package com.elvalio.itelmobiledialer.service;

final class ProviderResetThread extends Thread
{
    final DialerService dialerService;

    ProviderResetThread(DialerService service)
    {
        super();
        dialerService = service;
    }

    public final void run()
    {
        if(dialerService.sipProvider != null)
            dialerService.sipProvider.reset();
    }
}
