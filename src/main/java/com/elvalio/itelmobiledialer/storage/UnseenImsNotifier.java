/*
 * Tells in-app receivers on the shared dashboard action that the unseen-message state changed.
 * init must run first, because it sets the broadcast manager.
 */
package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class UnseenImsNotifier {

    private static LocalBroadcastManager broadcastManager = null;

    public static void init(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public static void broadcastUnseenImsSignal() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        // Only a true flag is sent, not a count.
        intent.putExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL", true);
        broadcastManager.sendBroadcast(intent);
    }
}
