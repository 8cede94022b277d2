/*
 * Sends in-process database events on one fixed action, each naming its event by an extra set to
 * true; init must run first, as prepareForOperation does, or send fails on the null manager.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class XDatabaseEvents {

    private static LocalBroadcastManager broadcastManager = null;

    public static void init(Context context){
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Receivers for this action tell events apart by which extra key is present.
     */
    public static void send(String extraKey) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.xdatabase");
        intent.putExtra(extraKey, true);
        broadcastManager.sendBroadcast(intent);
    }
}
