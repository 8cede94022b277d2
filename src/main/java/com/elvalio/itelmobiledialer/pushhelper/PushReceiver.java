/*
 * Starts PushAlarmService on every broadcast it receives, whatever the action, which reschedules
 * that service's restart alarm.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PushAlarmService.class));
    }
}
