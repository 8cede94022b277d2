/*
 * Reads one device contact by lookup key in two steps: queryContact returns the contact row and
 * also stores the application context, and lookupPhoneNumbers then uses that stored context to
 * list the contact's numbers. Both share the static appContext, so the calls must come in that
 * order, and whichever context was passed last is the one used.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.elvalio.itelmobiledialer.model.PhoneNumber;

import java.util.ArrayList;

/**
 * Reads one device contact (ContactsContract) by its lookup key.
 */
public final class ContactLookup {

    /**
     * The returned cursor's columns come in this order, the id at index 0 through the photo URI at
     * index 4.
     */
    private static final String[] CONTACT_COLUMNS = {
            Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.STARRED, Contacts.PHOTO_URI};

    // Kept from the last queryContact call; lookupPhoneNumbers is given no context of its own.
    private static Context appContext;

    /**
     * Returns a cursor over the contact's id, display name, has-phone-number flag, starred flag
     * and photo URI, or null. The caller closes it.
     */
    public static Cursor queryContact(Context context, String lookupKey) {
        // Storing the application context instead of an activity keeps the static field from
        // holding a finished activity.
        appContext = context.getApplicationContext();
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
        return context.getContentResolver().query(uri, CONTACT_COLUMNS, null, null, null);
    }

    /**
     * Returns every phone number of the contact, as stored. Reads through the context of the
     * last queryContact call, so that call must come first.
     */
    public static ArrayList<PhoneNumber> lookupPhoneNumbers(String lookupKey) {
        ArrayList<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        Cursor cursor = appContext.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Numbers are kept unformatted, one entry per data row, so a number stored
                    // twice appears twice.
                    numbers.add(new PhoneNumber(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return numbers;
    }
}
