/*
 * Classifies chat message texts by the fixed prefix and suffix around them, maps a message kind to
 * its chat-list icon, and opens whatever a message carries with an ACTION_VIEW intent.
 * openAttachment reuses isLocation and tries three things in order: a location, then a file, then
 * a link. A message that is both a location and has a file therefore opens the map. The string
 * tests call startsWith directly on their argument, so a null text throws a NullPointerException.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.nurtelecom.salam.R;

import java.io.File;
import java.util.Locale;

/**
 * Tells which chat texts are special messages.
 */
public final class LocationRequestDetector {

    /**
     * Whether the text asks for the reader's location, as LocationRequestUtil.askLocation
     * writes it: "askLocation:{{{<request time in ms>}}}".
     */
    public static boolean isLocationRequest(String message) {
        // Both ends must match. "askLocation:{{{123}}}" counts as a request, but
        // "askLocation:{{{123" does not. The text between the braces is never checked to be a
        // number.
        return message.startsWith("askLocation:{{{") && message.endsWith("}}}");
    }

    /**
     * The icon shown beside a chat's last message of this kind in chat lists; 0 (no icon) for
     * text and the kinds without one.
     */
    public static int iconFor(MimeType type) {
        // A null type throws NullPointerException from the switch. Every call record gets the
        // missed-call drawable, whether or not the call was answered.
        switch (type) {
            case Image:
                return R.drawable.ic_type_image;
            case Audio:
                return R.drawable.audio_down;
            case Video:
                return R.drawable.video_icon_48;
            case Document:
                return R.drawable.ic_type_document;
            case Location:
                return R.drawable.ic_type_location;
            case Contact:
                return R.drawable.ic_type_contact;
            case Call:
                return R.drawable.ic_calls_missed;
            default:
                // Kinds with no case here, such as Text and Link, fall through to this default.
                return 0;
        }
    }

    /** Whether the text is a shared location: "location:{{<latitude>,<longitude>}}". */
    public static boolean isLocation(String message) {
        // Only two braces are needed here, against three for a request. A request text starts with
        // "askLocation:", so it never matches this test. The part between the braces is not
        // checked to be a valid pair of coordinates.
        return message.startsWith("location:{{") && message.endsWith("}}");
    }

    /** Whether the text is one the app writes itself into the chat: a call record "<<<{{<<<...>>>}}>>>". */
    public static boolean isSystemMessage(String message) {
        // CallViewHolder strips this same wrapper before it shows the call text.
        return message.startsWith("<<<{{<<<") && message.endsWith(">>>}}>>>");
    }

    /**
     * Opens what a message carries: a location on a map, a link in the browser, a file (file not
     * null) in an app for its type, which reads a file on this device through the app's
     * FileProvider. Other messages have nothing to open.
     */
    public static void openAttachment(Activity activity, MimeType type, String content, Uri file) {
        Intent intent = null;
        if (type == MimeType.Location && isLocation(content)) {
            // Cuts off the 11-character prefix and the two closing braces, so
            // "location:{{42.8,74.6}}" gives "42.8,74.6".
            String point = content.substring("location:{{".length(), content.length() - 2);
            // The point is used both as the geo position and as its q query, as in
            // "geo:42.8,74.6?q=42.8,74.6".
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point));
        } else if (file != null) {
            // getFileExtensionFromUrl works on the URI text, and an empty result makes the type
            // lookup fail. Lower-casing lets "PHOTO.JPG" find the "jpg" entry in the system type
            // table.
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString()).toLowerCase(Locale.US);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Other apps receive a content URI under the authority "<package>.fileprovider"
            // instead of the file: URI. getUriForFile throws IllegalArgumentException when the
            // file lies outside the paths configured for that authority.
            Uri shared = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(file.getPath()));
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, mime == null ? "*/*" : mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (type == MimeType.Link) {
            String link = content.trim();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.contains("://") ? link : "http://" + link));
        }
        if (intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.d("no app opens " + content);
        }
    }
}
