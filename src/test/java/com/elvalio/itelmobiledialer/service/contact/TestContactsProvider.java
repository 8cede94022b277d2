/*
 * A test double for the phone's contacts provider, backed by one in-memory SQLite database made in
 * onCreate, so each registration starts empty. Tests register it, seed it with addContact, and can
 * start ContactManagerService through it. They then read the results back with hasContact,
 * isStarred and accountContacts. query, update and delete work by URI on the same tables the
 * helpers read. Every add, update and delete notifies the Contacts and Phone URIs, so the app's
 * observers react as they would on a device.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts (ContactsContract, authority com.android.contacts) for the tests: one row
 * per phone number in an in-memory table, answering the queries the app makes: the phone rows
 * ContactManagerService copies into the app's mirror (and ContactUtil reads), PhoneLookup by
 * number, one contact by its lookup key (query and delete), and the starred flag set on
 * Contacts by lookup key. A change notifies the contacts and phone URIs, as the system does.
 * A sync adapter's raw contacts and their data rows are kept apart, in tables of their own.
 */
public final class TestContactsProvider extends ContentProvider {

    /**
     * This in-memory database lives only as long as the provider instance. A new provider has no
     * contacts.
     */
    private SQLiteDatabase database;

    /**
     * Registers a provider under com.android.contacts for this test's app and returns it.
     */
    public static TestContactsProvider register() {
        // setupContentProvider builds the provider, calls onCreate and registers it under the
        // contacts authority.
        return Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Starts the app's ContactManagerService, as the first run does, and waits until it has
     * copied the contacts into the app's mirror (DataHelper.reloadContactTable); it then copies
     * them again on every change. The caller destroys it.
     */
    public ServiceController<ContactManagerService> startContactManager() {
        // The flag is an array so the anonymous receiver can set it. Using |= keeps it true once
        // the signal is seen, even if later broadcasts on the same action lack the extra.
        final boolean[] copied = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                copied[0] |= intent.hasExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL");
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getContext());
        broadcasts.registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        ServiceController<ContactManagerService> controller = Robolectric.buildService(ContactManagerService.class).create();
        // The wait is bounded by a wall-clock deadline of 10 seconds, not by looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!copied[0]) {
            // the service copies 100 ms after its start, on a thread of its own
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the contacts to be copied");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop goes on, so an interrupt alone does
                // not end the wait early.
                Thread.currentThread().interrupt();
            }
        }
        // The receiver is removed before returning, so later broadcasts no longer write to this
        // call's flag.
        broadcasts.unregisterReceiver(receiver);
        return controller;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        database = SQLiteDatabase.create(null);
        // Each row combines a phone data row's number with its contact's columns, so a contact
        // with several numbers has several rows sharing contact_id and lookup. has_phone_number
        // defaults to 1 because every row is a number.
        database.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT, starred INTEGER, lookup TEXT, display_name TEXT, photo_uri TEXT,"
                + " has_phone_number INTEGER DEFAULT 1)");
        database.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sync1 TEXT)");
        database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    /**
     * Saves a contact with one number, as the phone's contacts app does; its lookup key is
     * "lookup-" and its id.
     */
    public String addContact(String name, String number, boolean starred) {
        // The next contact id is one more than the highest present, or 1 when the table is empty.
        // With contacts 1 and 2 saved, the next is 3, with lookup "lookup-3". Deleting the highest
        // contact lets its id be used again.
        Cursor last = database.rawQuery("SELECT IFNULL(MAX(contact_id), 0) + 1 FROM phones", null);
        last.moveToFirst();
        long contactId = last.getLong(0);
        last.close();
        String lookup = "lookup-" + contactId;
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("data1", number);
        values.put("starred", starred ? 1 : 0);
        values.put("lookup", lookup);
        values.put("display_name", name);
        database.insert("phones", null, values);
        notifyContactsChanged();
        return lookup;
    }

    /**
     * True when the phone still has a contact with this lookup key.
     */
    public boolean hasContact(String lookup) {
        return count("lookup = ?", lookup) > 0;
    }

    /**
     * True when the contact with this lookup key is starred (a favourite).
     */
    public boolean isStarred(String lookup) {
        return count("lookup = ? AND starred = 1", lookup) > 0;
    }

    /**
     * The contacts an account's sync adapter wrote, one "name number" per raw contact, from its
     * name and phone rows.
     */
    public List<String> accountContacts(String accountName, String accountType) {
        // Each raw contact is joined to its name row and its phone row by mimetype. A raw contact
        // missing either row is left out, and one with two phone rows gives two entries.
        Cursor cursor = database.rawQuery("SELECT name.data1 || ' ' || phone.data1 FROM raw_contacts"
                + " JOIN data name ON name.raw_contact_id = raw_contacts._id AND name.mimetype = ?"
                + " JOIN data phone ON phone.raw_contact_id = raw_contacts._id AND phone.mimetype = ?"
                + " WHERE account_name = ? AND account_type = ?",
                new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, accountName, accountType});
        List<String> contacts = new ArrayList<>();
        while (cursor.moveToNext()) {
            contacts.add(cursor.getString(0));
        }
        cursor.close();
        return contacts;
    }

    private long count(String where, String arg) {
        // COUNT(*) always yields one row, so moveToFirst always succeeds.
        Cursor cursor = database.query("phones", new String[]{"COUNT(*)"}, where, new String[]{arg}, null, null, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Prefix matching also sends Phone URIs with an id or extra path here. Selection,
        // projection and sort go straight to the phones table.
        if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
            return database.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            return phoneLookup(projection, uri.getLastPathSegment());
        }
        // Only the exact directory URI matches, so a raw contact item URI falls through and gets
        // null.
        if (uri.equals(RawContacts.CONTENT_URI)) {
            return database.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        // The subquery groups rows by contact_id, so a contact with several numbers comes back as
        // one row, with its contact_id as _id. path.get(2) is the lookup key, and any id after it
        // is ignored.
        if (isLookupUri(path)) {
            // one contact: its id is the contact's, not a phone row's
            return database.query("(SELECT contact_id AS _id, lookup, display_name, starred, photo_uri,"
                            + " has_phone_number FROM phones GROUP BY contact_id)",
                    projection, "lookup = ?", new String[]{path.get(2)}, null, null, null);
        }
        // Any other URI gets a null cursor.
        return null;
    }

    /**
     * The contacts with a number equal to the one asked for, compared on their last nine digits
     * as the phone compares numbers loosely.
     */
    private Cursor phoneLookup(String[] projection, String number) {
        // Columns asked for other than _ID, DISPLAY_NAME and LOOKUP_KEY are returned as null.
        MatrixCursor result = new MatrixCursor(projection);
        // Grouping by contact_id means each contact can appear at most once in the result.
        Cursor phones = database.query("phones", new String[]{"contact_id", "display_name", "lookup", "data1"},
                null, null, "contact_id", null, null);
        while (phones.moveToNext()) {
            // "0555 123 456" becomes "0555123456" and then "555123456". "+996555123456" also ends
            // in "555123456", so the two match.
            if (!tail(phones.getString(3)).equals(tail(number))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (PhoneLookup._ID.equals(projection[i])) {
                    row[i] = phones.getLong(0);
                } else if (PhoneLookup.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = phones.getString(1);
                } else if (PhoneLookup.LOOKUP_KEY.equals(projection[i])) {
                    row[i] = phones.getString(2);
                }
            }
            result.addRow(row);
        }
        phones.close();
        return result;
    }

    private static String tail(String number) {
        String digits = number.replaceAll("\\D", "");
        // Numbers with nine digits or fewer are compared whole.
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    /** contacts/lookup/KEY (a Contacts.CONTENT_LOOKUP_URI), optionally followed by an id. */
    private static boolean isLookupUri(List<String> path) {
        // For example, the path segments contacts, lookup, lookup-1, optionally followed by an id.
        return path.size() >= 3 && "contacts".equals(path.get(0)) && "lookup".equals(path.get(1));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        // Only a lookup URI deletes, removing every row of that contact. Any other URI deletes
        // nothing, but the change is still notified.
        int deleted = isLookupUri(path) ? database.delete("phones", "lookup = ?", new String[]{path.get(2)}) : 0;
        notifyContactsChanged();
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = 0;
        // Only the Contacts directory URI updates. The caller's selection is applied to phones, so
        // every row of a matching contact gets the values.
        if (uri.equals(Contacts.CONTENT_URI)) {
            // the Contacts columns the app sets (starred) and selects on (lookup) are the table's
            updated = database.update("phones", values, selection, selectionArgs);
        }
        // Observers are notified even when no row changed or the URI was not recognised.
        notifyContactsChanged();
        return updated;
    }

    private void notifyContactsChanged() {
        // No observer is passed, so every observer registered on these URIs is notified.
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's id is written back as its contact_id. The returned URI carries that id,
        // which callers then use as raw_contact_id for the data rows.
        if (uri.equals(RawContacts.CONTENT_URI)) {
            // each raw contact makes a contact of its own
            long id = database.insert("raw_contacts", null, values);
            ContentValues contact = new ContentValues();
            contact.put(RawContacts.CONTACT_ID, id);
            database.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
            return ContentUris.withAppendedId(uri, id);
        }
        if (uri.equals(Data.CONTENT_URI)) {
            // Data rows are stored exactly as given. Neither this insert nor the raw contact one
            // sends a change notification.
            return ContentUris.withAppendedId(uri, database.insert("data", null, values));
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No URI reports a MIME type.
        return null;
    }
}
