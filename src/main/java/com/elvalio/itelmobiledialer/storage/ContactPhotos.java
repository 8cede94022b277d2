package com.elvalio.itelmobiledialer.storage;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Loads contact photos from the system contacts database.
 */
public final class ContactPhotos {

    /**
     * Returns the contact's thumbnail photo InputStream, or null if none exists.
     */
    public static InputStream getContactPhoto(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), contactUri);
    }

    /**
     * Returns the high-resolution display photo, falling
     * back to the standard thumbnail photo.
     */
    public static InputStream getContactDisplayPhoto(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        // The caller owns and must close any stream returned.
        try {
            AssetFileDescriptor afd = context.getContentResolver()
                    .openAssetFileDescriptor(photoUri, "r");
            if (afd != null) {
                return afd.createInputStream();
            }
        } catch (Exception ignored) {
        }
        // The contact URI is the same one used by getContactPhoto, so the fallback result matches
        // that method.
        return ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), contactUri);
    }
}
