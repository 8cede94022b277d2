/*
 * Tests the prefix of a message text to tell its kind, returning false for null, and shares a
 * message through an ACTION_SEND chooser. The tests check only the prefix, except the sticker
 * test, which also needs the closing braces. shareMessage sends the file as a stream when there is
 * one and otherwise sends the text.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elvalio.itelmobiledialer.model.MimeType;

/**
 * Tells the kinds of chat message texts apart by their wrappers, and shares a message with other
 * apps.
 */
public final class MessageContentUtil {

    /** Whether the text announces a file: "sendFILE:{{{...}}}" or, on the sender's side, "senderSendFILESender:{{{...}}}". */
    public static boolean isFileMessage(String content) {
        // Both the received form and the sender's own copy count, so MediaViewHolder.bind treats
        // file messages the same in either direction. onAttachment writes the sender form.
        return content != null && (content.startsWith("sendFILE:{{{") || content.startsWith("senderSendFILESender:{{{"));
    }

    /** Whether the text carries a location: "location:{{...}}". */
    public static boolean isLocationMessage(String content) {
        // Only the prefix is tested, so "location:{{" without closing braces still counts.
        // LocationRequestDetector.isLocation needs both ends.
        return content != null && content.startsWith("location:{{");
    }

    /** Whether the text is a sticker: "sticker:{{...}}". */
    public static boolean isStickerMessage(String content) {
        return content != null && content.startsWith("sticker:{{") && content.endsWith("}}");
    }

    /**
     * Offers the message to the apps that take it: its file (fileOrNull) as a stream of the kind
     * type, or else its text.
     */
    public static void shareMessage(Activity activity, MimeType type, String content, Uri fileOrNull) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (fileOrNull != null) {
            intent.setType(streamType(type));
            intent.putExtra(Intent.EXTRA_STREAM, fileOrNull);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        // createChooser with a null title always shows the app picker, even when the user has set
        // a default app for the type.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static String streamType(MimeType type) {
        switch (type) {
            case Image:
                return "image/*";
            case Audio:
                return "audio/*";
            case Video:
                return "video/*";
            default:
                return "*/*";
        }
    }
}
