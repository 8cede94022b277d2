// Stand-in for Google Play services' GCM listener (com.google.android.gms.gcm.GcmListenerService),
// which no registry serves here. Play services can't be reached, so no message comes from the
// cloud: a message is what a caller hands the service itself, an intent with the GCM receive
// action whose extras are the message's data and "from" its sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Hands each GCM message given to it to onMessageReceived. */
public abstract class GcmListenerService extends Service {

    /** The action of an intent that carries a downstream message. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Called with the sender ("/topics/..." for a topic) and the message's data. */
    public void onMessageReceived(String from, Bundle data) {
    }

    /** Delivers a message intent to onMessageReceived; any other start does nothing. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString("from");
            data.remove("from");
            // Runs on the main thread, as onStartCommand does; the library's service calls
            // onMessageReceived on a background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
