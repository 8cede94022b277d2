// Stand-in for Google Play services' Instance ID listener
// (com.google.android.gms.iid.InstanceIDListenerService), which no registry serves here. With no
// Play services to say the token must be renewed, a caller does so by starting the service with
// the Instance ID action.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Calls onTokenRefresh when started with the Instance ID action. */
public class InstanceIDListenerService extends Service {

    /** The action of an intent telling the app its token must be renewed. */
    public static final String ACTION = "com.google.android.gms.iid.InstanceID";

    /** Called when the app's registration token must be fetched again. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
