package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.model.CallRecord;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.CallLogDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A missed call saved the way DialerService.saveCallLog saves it (its log row and its chat line)
 * shows in the call-log search (read as the list's CallRecord), in the call's day on the detail
 * screen and in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogStorageTest {

    private DataHelper dataHelper;

    @Before
    public void setUp() {
        dataHelper = TestAccount.openDatabases(TestAccount.logIn());
    }

    @Test
    public void missedCallIsFoundInTheLogInItsDayAndInTheChat() {
        CallEntry entry = new CallEntry();
        entry.number = "996555000111";
        entry.type = 2;
        entry.date = 1700000000000L;
        entry.duration = 0;
        entry.callType = 0;
        entry.callRate = 0.5;
        saveCallLog(entry);

        Cursor log = dataHelper.searchCallLogs("");
        assertEquals(1, log.getCount());
        log.moveToFirst();
        CallRecord record = new CallRecord(log);
        assertEquals("996555000111", record.number);
        assertEquals(2, record.type);
        assertEquals(0, record.callType);
        assertEquals(0.5, record.callRate, 0.0);
        log.close();

        Cursor day = CallLogDatabase.CallLogQueries.getCallsForNumber("996555000111", Long.toString(entry.date));
        assertEquals(1, day.getCount());
        day.moveToFirst();
        assertEquals(entry.date, day.getLong(day.getColumnIndex("date")));
        assertEquals("0.5", day.getString(day.getColumnIndex("call_rate")));

        Cursor chat = dataHelper.getMessages("996555000111");
        assertEquals(1, chat.getCount());
        assertEquals("<<<{{<<<Missed audio call>>>}}>>>", chat.getString(chat.getColumnIndex("content")));
        assertEquals(1, chat.getInt(chat.getColumnIndex("type")));
        assertEquals(200, chat.getInt(chat.getColumnIndex("deliverystatus")));
        chat.close();
    }

    /**
     * What DialerService.saveCallLog does for a missed audio call, through the same DataHelper
     * members and columns.
     */
    private void saveCallLog(CallEntry entry) {
        ContentValues values = new ContentValues();
        values.put("number", entry.number);
        values.put("type", entry.type);
        values.put("date", entry.date);
        values.put("duration", entry.duration);
        values.put("call_type", entry.callType);
        values.put("is_video_call", entry.isVideoCall);
        values.put("call_rate", entry.callRate);
        values.put("processed_number", NetworkUtil.normalizeNumber(entry.number, UserSession.getCountryCode()));
        dataHelper.writableDatabase.insert("log", null, values);

        FileQueueEntry callMessage = new FileQueueEntry();
        callMessage.number = entry.number;
        callMessage.timestamp = entry.date;
        callMessage.priority = 0;
        callMessage.contactName = "<<<{{<<<Missed audio call>>>}}>>>";
        callMessage.retryCount = 1;
        callMessage.callId = entry.number + entry.date;
        callMessage.maxRetries = 200;
        callMessage.remoteAddress = null;
        dataHelper.createMessageLog(callMessage);
    }
}
