/*
 * Builds the local broadcasts that ask DialerService for chat, presence and file actions, plus a
 * few screen and app intents. Most requests are a single string extra on the dialer GUI action;
 * sendFileMessage instead first stores the outgoing file message through DataHelper and then asks
 * the service to upload it, passing the same callId so the stored row and the upload can be
 * matched. ExtraKeys sends with the context held in AppContextHolder rather than one the caller
 * passes.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;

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
            // The pair goes out as one array extra, number at index 0 and text at index 1.
            intent.putExtra(type.key, new String[]{number, text});
            LocalBroadcastManager.getInstance(AppContextHolder.context).sendBroadcast(intent);
        }
    }

    /**
     * One shared instance; ExtraKeys has no state, so callers need not make their own.
     */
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
        // The value is empty; the request is carried by the key alone.
        sendToDialer(context, "changestatus", "");
    }

    /**
     * Asks DialerService to open the chat with the number.
     */
    public static void sendStartIms(Context context, String number) {
        sendToDialer(context, "startims", number);
    }

    /**
     * Asks DialerService to open the chat of the group.
     */
    public static void sendStartGroupIms(Context context, String groupId) {
        sendToDialer(context, "startgroupims", groupId);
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
        // The smsto: scheme opens a new draft addressed to the number in the user's SMS app.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    /**
     * Sends the file at path with its caption to the chat the activity was opened for: its
     * "KEY_PHONE_NUMBER" extra, or its "KEY_GROUP_ID" extra for a group. The outgoing message is
     * stored with the file's path (status -1, sending) and DialerService is asked to upload the
     * file ("fileupload"); once the server has it, the service sends the file message in its place.
     */
    public static void sendFileMessage(Activity activity, String path, String caption) {
        // Both extras are read; a non-null KEY_GROUP_ID wins and the number is then not stored.
        String number = activity.getIntent().getStringExtra("KEY_PHONE_NUMBER");
        String groupId = activity.getIntent().getStringExtra("KEY_GROUP_ID");
        FileQueueEntry entry = new FileQueueEntry();
        // Wraps path and caption in the "{{{...:::::...}}}" form that FileNameUtil.extractFileName
        // reads back, giving the path.
        entry.content = "senderSendFILESender:{{{" + path + ":::::" + caption + "}}}";
        // A group message keeps an empty number so only groupId identifies its chat; a direct
        // message keeps groupId null.
        entry.number = groupId == null ? number : "";
        entry.groupId = groupId;
        entry.timestamp = System.currentTimeMillis();
        entry.notification = 0;
        entry.deliveryStatus = -1;
        // Built from the timestamp, the number (empty for groups) and a suffix, so two files sent
        // in the same millisecond still differ as long as the suffixes differ.
        entry.callId = entry.timestamp + entry.number + NetworkUtil.getUniqueSuffix();
        entry.filePath = path;
        if (groupId == null) {
            // The entry goes to the direct or the group message log depending on which extra the
            // activity had.
            DataHelper.getInstance(activity).createMessageLog(entry);
        } else {
            DataHelper.getInstance(activity).createGroupMessageLog(entry);
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Array order matters: number, groupId or "", path, callId, caption; callId ties the
        // upload back to the row just stored.
        intent.putExtra("fileupload", new String[]{entry.number, groupId == null ? "" : groupId, path, entry.callId, caption});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
