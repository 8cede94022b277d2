/*
 * Builds system contact-editor intents, one that inserts a new contact prefilled with a number and
 * one that edits an existing contact, and starts them from the caller's activity.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

/**
 * Opens the system contact editor. The editor returns to the app once the contact is saved.
 */
public final class ContactEditor {

    /**
     * Opens the editor on a new contact that already holds the number.
     */
    public static void editContact(Activity activity, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        // This extra is what makes the editor finish after saving; both methods set it.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivity(intent);
    }

    /**
     * Opens the editor on the existing contact given by its lookup key and id.
     */
    public static void editContact(Activity activity, String lookupKey, String contactId) {
        // contactId must be a decimal id; anything else makes parseLong throw
        // NumberFormatException before any intent is started.
        Uri uri = Contacts.getLookupUri(Long.parseLong(contactId), lookupKey);
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivity(intent);
    }
}
