/*
 * Answers contact questions from the ContactsContract provider: full scans of the phone data table
 * for all numbers or for a number-to-name map, and single-number lookups through PhoneLookup that
 * share the private lookup helper. Each query closes its cursor in a finally block and treats a
 * null cursor as no rows, so a missing provider yields an empty result rather than an error.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Reads the device contacts (ContactsContract) by phone number.
 */
public final class ContactUtil {

    /**
     * Returns every phone number stored in the device contacts, each once, as stored.
     */
    public static Collection<String> getContactNumbers(Context context) {
        // A LinkedHashSet drops repeated numbers while keeping the order the provider returned
        // them in.
        LinkedHashSet<String> numbers = new LinkedHashSet<String>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    numbers.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return numbers;
    }

    /**
     * Returns the display name of the contact holding the number, or null if none does.
     */
    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /**
     * Returns the id of the contact holding the number, or -1 if none does.
     */
    public static long getContactId(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        // The id comes back as text and is parsed; -1 stands for no match.
        return id != null ? Long.parseLong(id) : -1;
    }

    /**
     * Returns the lookup key of the contact holding the number, or null if none does.
     */
    public static String getLookupKey(Context context, String number) {
        return lookup(context, number, PhoneLookup.LOOKUP_KEY);
    }

    /**
     * Maps every phone number in the device contacts to its contact's display name.
     */
    public static ContactMap<String, String> loadContactMap(Context context) {
        ContactMap<String, String> contactMap = new ContactMap<String, String>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER, Phone.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A number stored on several contacts keeps only the name of the last row
                    // read, since put overwrites.
                    contactMap.put(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        return contactMap;
    }

    /**
     * Reads one column of the first contact that PhoneLookup matches with the number.
     */
    private static String lookup(Context context, String number, String column) {
        // Uri.encode escapes characters such as '#' or '/' so the number stays a single path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        String value = null;
        if (cursor != null) {
            try {
                // Only the first match is read; when several contacts hold the number, which one
                // comes first is up to the provider's order.
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return value;
    }
}
