package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks a chat partner for their location.
 */
public final class LocationRequestUtil {

    /**
     * Sends the number an "askLocation:{{{<request time in ms>}}}" message, through DialerService's
     * "outgoingmessage" broadcast.
     */
    public static void sendLocationRequest(Context context, String number) {
        String body = "askLocation:{{{" + System.currentTimeMillis() + "}}}";
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("outgoingmessage", new String[]{number, body});
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
