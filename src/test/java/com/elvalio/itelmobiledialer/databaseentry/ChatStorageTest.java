package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One-to-one and group messages go in through DataHelper's writers, with FileQueueEntry filled
 * in the one convention those writers read, and come back out of its readers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

    private DataHelper dataHelper;

    @Before
    public void setUp() {
        dataHelper = TestAccount.openDatabases(TestAccount.logIn());
    }

    @Test
    public void sentMessageIsReadBackWithItsDeliveryStatusChanged() {
        FileQueueEntry entry = new FileQueueEntry();
        entry.number = "996555000111";
        entry.callId = "call-1";
        entry.contactName = "Hello";
        entry.timestamp = 1000L;
        entry.retryCount = 0;
        entry.maxRetries = -1;
        dataHelper.createMessageLog(entry);

        // The switch reports the message delivered.
        dataHelper.updateDeliveryResult("call-1", 0);

        Cursor cursor = dataHelper.getMessages("996555000111");
        assertEquals(1, cursor.getCount());
        assertEquals("Hello", cursor.getString(cursor.getColumnIndex("content")));
        assertEquals(0, cursor.getInt(cursor.getColumnIndex("type")));
        assertEquals(200, cursor.getInt(cursor.getColumnIndex("deliverystatus")));
        cursor.close();
    }

    @Test
    public void groupMessageIsStoredForAGroupAndItsMembersAreReadBack() {
        dataHelper.createGroup("call-0", "group-1", "Friends",
                "996555000111;996555000222;" + TestAccount.OWN_NUMBER, TestAccount.OWN_NUMBER, 1, "1", 0);

        FileQueueEntry entry = new FileQueueEntry();
        entry.number = TestAccount.OWN_NUMBER;
        entry.callerName = "group-1";
        entry.callId = "group-call-1";
        entry.contactName = "Hi all";
        entry.timestamp = 2000L;
        entry.retryCount = 0;
        entry.maxRetries = -1;
        dataHelper.createGroupMessageLog(entry);

        assertArrayEquals(new String[]{"996555000111", "996555000222", TestAccount.OWN_NUMBER},
                dataHelper.getGroupMembers("group-1"));
        Cursor messages = dataHelper.getGroupMessages("group-1", 50);
        assertEquals(1, messages.getCount());
        assertEquals("Hi all", messages.getString(messages.getColumnIndex("messagecontent")));
        messages.close();
        // A message sent by this user can be delivered to and seen by the two other members.
        Cursor eligible = dataHelper.readableDatabase.rawQuery(
                "SELECT eligibleCount FROM group_message_eligible_table WHERE callerid = ?",
                new String[]{"group-call-1"});
        eligible.moveToFirst();
        assertEquals(2, eligible.getInt(0));
        eligible.close();
    }
}
