/*
 * Sends one-key local broadcasts to DialerService: each public method picks the extra key for a
 * call, a video call or an SMS, and send builds the intent from that key and the number.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands calls and SMS to DialerService through its local "dialerguiintent" broadcast. The number
 * is sent as given; the service processes it.
 */
public final class DialerUtil {

    /**
     * Must match the action DialerService registers for, or the broadcasts reach no receiver.
     */
    private static final String DIALER_GUI_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";

    /**
     * Starts an audio call to the number (extra "startcall").
     */
    public static void makeCall(Context context, String number) {
        send(context, "startcall", number);
    }

    /**
     * Starts a video call to the number (extra "startvideocall").
     */
    public static void startVideoCall(Context context, String number) {
        send(context, "startvideocall", number);
    }

    /**
     * Opens the in-app SMS screen for the number (extra "startsms").
     */
    public static void sendSms(Context context, String number) {
        send(context, "startsms", number);
    }

    private static void send(Context context, String key, String number) {
        Intent intent = new Intent(DIALER_GUI_ACTION);
        intent.putExtra(key, number);
        // A local broadcast reaches only receivers in this process, so the number never leaves the
        // app this way.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
