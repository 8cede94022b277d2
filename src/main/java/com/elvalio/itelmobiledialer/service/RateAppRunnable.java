/*
 * Sends a fresh SIP registration on a new thread, then may show the rate-app dialog once. The
 * dialog opens only when the message log has long calls and the SHOW_RATE_APP_DIALOG preference,
 * which defaults to true, is still set. After showing it, the flag is set to false.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class RateAppRunnable implements Runnable
{
    final DialerService dialerService;

    public RateAppRunnable(DialerService service)
    {
        dialerService = service;
    }

    public final void run()
    {
        (new Thread(new Runnable() {

            // The registration runs apart from the dialog check, so neither waits for the other.
            public final void run()
            {
                if(dialerService.sipProvider != null)
                    dialerService.sipProvider.sendRegistration(SIPProvider.REGISTRATION_EXPIRES);
            }

        })).start();
        // When the preference was never written, it counts as true.
        if(DataHelper.getInstance(DialerService.instance).hasLongCalls() && dialerService.prefs.getBoolean("SHOW_RATE_APP_DIALOG", true))
        {
            Intent intent = new Intent();
            intent.setClass(dialerService, DialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.RATE_APP);
            dialerService.startActivity(intent);
            // commit() writes the preference synchronously. Once it is false, this check never
            // opens the dialog again.
            dialerService.prefs.edit().putBoolean("SHOW_RATE_APP_DIALOG", false).commit();
        }
    }
}
