/*
 * Classifies a chat message by the wrapper around its text. getMimeType tests fixed prefixes in
 * order, passes file messages to fileType, which asks Android's MimeTypeMap about the extension of
 * the file name, and falls back to a link search. fromMimeString and toLabel convert between a
 * kind and its enum constant name, so stored names must match the constants exactly.
 */
package com.elvalio.itelmobiledialer.util;

import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.model.MimeType;

import java.util.regex.Pattern;

/**
 * Tells what kind of message a text is, and maps kinds to and from their stored names.
 */
public final class MimeTypeHelper {

    private static final Pattern LINK = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);

    /**
     * The kind of a message from its content: call records, location requests, locations,
     * contacts, files (by the extension of the file name) and links are recognised by their
     * wrappers; any other text is Unknown.
     */
    public static MimeType getMimeType(String content) {
        if (content == null) {
            return MimeType.Unknown;
        }
        if (content.startsWith("<<<{{<<<") && content.endsWith(">>>}}>>>")) {
            return MimeType.Call;
        }
        if (content.startsWith("askLocation:{{{")) {
            return MimeType.LocationRequest;
        }
        // Prefix checks run before the link search, so a location or contact body that holds a URL
        // still keeps its own kind.
        if (content.startsWith("location:{{")) {
            return MimeType.Location;
        }
        if (content.startsWith("contact:{{")) {
            return MimeType.Contact;
        }
        if (content.startsWith("sendFILE:{{{") || content.startsWith("senderSendFILESender:{{{")) {
            return fileType(FileNameUtil.extractFileName(content));
        }
        if (LINK.matcher(content).find()) {
            return MimeType.Link;
        }
        return MimeType.Unknown;
    }

    private static MimeType fileType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Takes the text after the last dot, lower-cased: "Photo.JPG" gives "jpg", which maps to
        // image/jpeg and so to Image.
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            return MimeType.Document;
        }
        if (mime.startsWith("image/")) {
            return MimeType.Image;
        }
        if (mime.startsWith("audio/")) {
            return MimeType.Audio;
        }
        if (mime.startsWith("video/")) {
            return MimeType.Video;
        }
        if (mime.contains("vcard")) {
            return MimeType.Contact;
        }
        return MimeType.Document;
    }

    /** The kind whose stored name is name, e.g. "Audio"; a null or unknown name gives Unknown. */
    public static MimeType fromMimeString(String name) {
        if (name == null) {
            return MimeType.Unknown;
        }
        try {
            // valueOf is case-sensitive, so "audio" gives Unknown.
            return MimeType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return MimeType.Unknown;
        }
    }

    /** The word that names type in a chat preview, e.g. "Image". */
    public static String toLabel(MimeType type) {
        return type.name();
    }
}
