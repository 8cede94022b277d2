package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

/**
 * Shows a long toast asking the user to turn on mobile data usage in settings.
 */
final class MobileDataToast implements Runnable
{
    final DialerService dialerService;

    MobileDataToast(DialerService service)
    {
        dialerService = service;
    }

    public final void run()
    {
        // The text is a fixed string rather than a resource.
        Toast.makeText(dialerService, "Please enable Mobile Data Usage from settings page", Toast.LENGTH_LONG).show();
    }
}
