/*
 * Shows a short toast with the remaining minutes, for example 5 gives "5 mins left".
 * Toast.makeText needs a thread with a Looper, which is why this work is a Runnable.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.Toast;

public final class MinutesLeftToast implements Runnable
{
    final int minutes;
    final DialerService dialerService;

    public MinutesLeftToast(DialerService service, int minutes)
    {
    	dialerService = service;
        this.minutes = minutes;
    }

    public final void run()
    {
        // The application context is used so the toast does not depend on any activity.
        Toast.makeText(dialerService.getApplicationContext(), String.format("%d mins left", new Object[] {
            Integer.valueOf(minutes)
        }), Toast.LENGTH_SHORT).show();
    }
}
