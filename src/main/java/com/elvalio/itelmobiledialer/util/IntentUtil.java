package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Requests to DialerService, sent as extras on its GUI action
 * "com.elvalio.itelmobiledialer.dialerguiintent" under the keys it reads, plus a few intents to
 * the app's screens and to other apps.
 */
public final class IntentUtil {

    /**
     * Requests that carry a number and a text, each with the DialerService key that takes the
     * String[]{number, text} pair.
     */
    public enum IntentType {
        OUTGOING_MESSAGE("outgoingmessage");

        final String key;

        IntentType(String key) {
            this.key = key;
        }
    }

    /**
     * Sender for IntentType requests, for callers that have no Context at hand.
     */
    public static final class ExtraKeys {
        public void sendTypedExtras(IntentType type, String number, String text) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra(type.key, new String[]{number, text});
            LocalBroadcastManager.getInstance(AppContextHolder.context).sendBroadcast(intent);
        }
    }

    public static final ExtraKeys extraKeys = new ExtraKeys();

    private static void sendToDialer(Context context, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Asks DialerService to publish the user's presence again.
     */
    public static void sendChangeStatus(Context context) {
        sendToDialer(context, "changestatus", "");
    }

    /**
     * Asks DialerService to open the chat with the number.
     */
    public static void sendStartIms(Context context, String number) {
        sendToDialer(context, "startims", number);
    }

    /**
     * Broadcasts the text to the chat screens on "com.elvalio.itelmobiledialer.messageintent",
     * under the extra "message".
     */
    public static void sendMessageBroadcast(Context context, String message) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Tells the open screens that the app is exiting: the "exit" extra on the dashboard action,
     * on which they finish.
     */
    public static void onExit(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the device's SMS app on a new message to the number.
     */
    public static void openSmsApp(Activity activity, String number) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }
}
