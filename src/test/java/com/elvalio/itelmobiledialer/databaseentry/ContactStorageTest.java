package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactsDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The block list and the mirror of the device contacts, written through one layer and read
 * through the other, since both open the account's one database file.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStorageTest {

    private DataHelper dataHelper;

    @Before
    public void setUp() {
        dataHelper = TestAccount.openDatabases(TestAccount.logIn());
    }

    @Test
    public void numberIsBlockedFoundBlockedAndUnblocked() {
        XDatabaseManager.Blocks.BlockListNotifier.insertBlocks(new ArrayList<>(Collections.singletonList("996555000111")));
        assertTrue(BlockDatabase.isBlocked("996555000111"));
        assertFalse(BlockDatabase.isBlocked("996555000222"));

        // As BlockListManager removes a number the switch has unblocked.
        BlockDatabase.writeDatabase.delete("block", "number=?", new String[]{"996555000111"});
        assertFalse(BlockDatabase.isBlocked("996555000111"));
    }

    @Test
    public void contactsMirrorIsRebuiltFromTheDeviceContacts() {
        dataHelper.reloadContactTable(phones(new Object[]{9, "19", "0555 999 999", 0, "lookup-old", "Old", null}));

        int visited = dataHelper.reloadContactTable(phones(
                new Object[]{2, "12", "+996 700 111 222", 0, "lookup-b", "Bob", "content://photo/12"},
                new Object[]{1, "11", "0555 123 456", 1, "lookup-a", "Aida", null}));

        assertEquals(2, visited);
        Cursor contacts = ContactsDatabase.ContactQueries.searchContacts("");
        assertEquals(2, contacts.getCount());
        assertEquals("Aida", contacts.getString(contacts.getColumnIndex("name")));
        assertEquals("996555123456", contacts.getString(contacts.getColumnIndex("processed_number")));
        assertEquals(1, contacts.getInt(contacts.getColumnIndex("is_favourite")));
        contacts.moveToNext();
        assertEquals("Bob", contacts.getString(contacts.getColumnIndex("name")));
        assertEquals("996700111222", contacts.getString(contacts.getColumnIndex("processed_number")));
        assertEquals("content://photo/12", contacts.getString(contacts.getColumnIndex("photo_uri")));
        contacts.close();
    }

    /**
     * The columns ContactManagerService asks the phone contacts for.
     */
    private static Cursor phones(Object[]... rows) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_uri"});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }
}
