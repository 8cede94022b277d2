/*
 * Creates an empty media store row with a time-based display name and a JPEG type, so a camera
 * intent can write its picture straight into shared storage through the returned content URI.
 * MediaFileType carries every per-kind value the insert needs, so adding a kind means adding one
 * constant.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Creates the shared media entries a camera app writes its capture into.
 */
public final class CameraUtils {

    /**
     * Kinds of capture, each with its media store collection, MIME type and name parts.
     */
    public enum MediaFileType {
        IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", "IMG_", ".jpg");

        final Uri collection;
        final String mimeType;
        final String prefix;
        final String extension;

        MediaFileType(Uri collection, String mimeType, String prefix, String extension) {
            this.collection = collection;
            this.mimeType = mimeType;
            this.prefix = prefix;
            this.extension = extension;
        }
    }

    /**
     * Inserts a new entry named after the current time into the type's collection and returns its
     * content URI, for the camera's EXTRA_OUTPUT; null if the insert fails. Deleting that URI
     * through the content resolver removes the entry again.
     */
    public static Uri getOutputMediaFileUri(MediaFileType type, Context context) {
        // Locale.US keeps the digits ASCII on every device; names differ only by the second, so
        // two captures within one second are requested under the same display name, e.g.
        // IMG_yyyyMMdd_HHmmss.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, type.prefix + timeStamp + type.extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type.mimeType);
        // The insert returns null when the provider refuses the row, and the caller then has no
        // URI to hand to the camera.
        return context.getContentResolver().insert(type.collection, values);
    }
}
