package com.elvalio.itelmobiledialer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.databaseentry.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call-log row of the schema that DatabaseHelper builds, joined with its contact as the call-log
 * list reads it, becomes a CallRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordTest {

    @Test
    public void callLogRowJoinedWithItsContactBecomesACallRecord() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "calls.db")
                .getWritableDatabase();
        ContentValues contact = new ContentValues();
        contact.put("number", "996555123456");
        contact.put("processed_number", "996555123456");
        contact.put("name", "Aida");
        contact.put("lookup_key", "key-1");
        contact.put("contact_id", "1");
        db.insert("contacts", null, contact);
        ContentValues call = new ContentValues();
        call.put("number", "996555123456");
        call.put("type", 3);
        call.put("call_type", 1);
        call.put("call_rate", 0.25);
        call.put("is_video_call", 1);
        call.put("date", 1700000000000L);
        call.put("duration", 42);
        db.insert("log", null, call);

        Cursor cursor = db.rawQuery("SELECT l._id as _id, l.number as number, l.type as type, "
                + "l.call_type as call_type, is_video_call, call_rate, l.date as date, l.duration as duration, "
                + "c.name as name, c.photo_uri as photo_uri, s.number as subscribed_number, c.lookup_key as lookup_key "
                + "FROM log l LEFT JOIN contacts c ON (l.number = c.processed_number OR l.processed_number=c.processed_number) "
                + "LEFT JOIN subscriber s ON s.number = l.number OR s.number = l.processed_number", null);
        assertTrue(cursor.moveToFirst());
        CallRecord record = new CallRecord(cursor);
        cursor.close();
        db.close();

        assertEquals("996555123456", record.phoneNumber);
        assertEquals("Aida", record.displayName);
        assertEquals("key-1", record.lookupKey);
        assertEquals(3, record.type);
        assertEquals(1, record.callType);
        assertEquals(42, record.duration);
        assertEquals(1700000000000L, record.date);
        assertEquals(0.25, record.callRate, 0.0);
        assertTrue(record.videoCall);
        assertEquals(null, record.subscribedNumber);
    }
}
