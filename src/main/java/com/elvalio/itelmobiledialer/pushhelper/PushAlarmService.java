/*
 * Keeps the push listener running by restarting itself through wakeup alarms. Creating the service
 * also starts GCMMessageListenerService. Each start command and each destroy call scheduleAlarm,
 * which sets a one-shot alarm that starts this service again fifteen minutes later. Removal of the
 * app's task sets one for thirty seconds instead. The preference "key_alarm_time" in the
 * "MobileDialer" file records when scheduleAlarm last set an alarm.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.gcm.GCMMessageListenerService;

public class PushAlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleAlarm();

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    private void scheduleAlarm() {
        // 1000 * 60 * 15 = 900000 ms, fifteen minutes, counted on the elapsed-realtime clock
        // below.
        long expiryTime = 1000 * 60 * 15;
        long now = System.currentTimeMillis();

        // Defaulting to now makes the first call always schedule. The stored value is the
        // scheduling time, so later calls pass the check unless the wall clock has moved back.
        long oldAlarmTime = getSharedPreferences("MobileDialer", MODE_PRIVATE).getLong("key_alarm_time", now);
        if (now >= oldAlarmTime) {
            Intent alarmIntent = new Intent(getApplicationContext(), PushAlarmService.class);
            PendingIntent alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 1001, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device to
            // deliver the start.
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + expiryTime, alarmPendingIntent);

            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putLong("key_alarm_time", now).apply();
        } else {
            Log.e("alarm", " time not expired yet");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, GCMMessageListenerService.class));


        Log.e("push", " on create  called");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("push", " on destroy command  called");

        scheduleAlarm();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("push", " ontaskremoved  called");


        // commit writes synchronously, so the flag is stored before the restart alarm is set.
        getSharedPreferences("MobileDialer", MODE_PRIVATE)
                .edit().putInt("key_protected_apps_flag", 100).commit();

        int RESTART_DELAY = 30000;
        Intent alarmIntent = new Intent(getApplicationContext(), PushAlarmService.class);
        PendingIntent alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 1001, alarmIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RESTART_DELAY, alarmPendingIntent);


    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("push", " on trim memory  called");
    }


}
