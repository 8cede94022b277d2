/*
 * Parses the two file-message formats the app uses, the triple-brace form with an optional caption
 * and the push form wrapped in double braces, and sends outgoing file requests to DialerService as
 * a local broadcast.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads file references out of file messages and hands files to the dialer service to send.
 */
public final class FileNameUtil {

    /**
     * The file name in a file message: the text between "{{{" and "}}}" up to any ":::::"
     * caption, e.g. "sendFILE:{{{a.jpg:::::Look}}}" gives "a.jpg". Text that is not wrapped is
     * taken as it is, so "a.jpg" gives "a.jpg".
     */
    public static String extractFileName(String message) {
        String name = message;
        int start = name.indexOf("{{{");
        // lastIndexOf lets the name itself contain braces; if "}}}" is missing or comes before
        // "{{{", the whole message is kept.
        int end = name.lastIndexOf("}}}");
        if (start >= 0 && end > start) {
            name = name.substring(start + 3, end);
        }
        // The caption cut also applies to unwrapped text, so "a.jpg:::::x" gives "a.jpg".
        int caption = name.indexOf(":::::");
        return caption >= 0 ? name.substring(0, caption) : name;
    }

    /** What a push message "file:{{X}}" wraps, i.e. X. */
    public static String extractFileReference(String message) {
        // Strips seven leading and two trailing characters by length alone, so the message must
        // have that wrapping; "file:{{abc}}" gives "abc".
        return message.substring("file:{{".length(), message.length() - "}}".length());
    }

    /**
     * Asks the dialer service to send the file at path to number, as it does for "outgoingfile"
     * requests: the service stores the message and queues the file.
     */
    public static void sendFileToContact(Activity activity, String number, String path, String caption) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Keep the order number, path, caption; the receiver gets all three as one array extra.
        intent.putExtra("outgoingfile", new String[]{number, path, caption});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
