/*
 * Builds a version 9 account database by hand. It opens the file at the account's path, runs
 * DatabaseHelper.onUpgrade from 0 to 9 to lay out that version's tables, inserts one call and one
 * message under the old column names, and closes it. TestAccount.openDatabases then opens it as
 * log-in does. The assertions check version 16 and read both rows through DataHelper's current
 * queries.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.storage.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * An account database left by an older app version is brought to the current schema when the
 * app opens it, and keeps its calls and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaUpgradeTest {

    @Test
    public void databaseOfVersionNineIsUpgradedAndKeepsItsRows() {
        Context context = TestAccount.logIn();
        File file = context.getDatabasePath(UserSession.getDatabaseName());
        // openOrCreateDatabase needs the databases directory to exist.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Called directly on the raw database, onUpgrade from 0 to 9 creates the tables as version
        // 9 had them.
        new DatabaseHelper(context, UserSession.getDatabaseName()).onUpgrade(old, 0, 9);
        ContentValues call = new ContentValues();
        call.put("number", "996555000111");
        call.put("type", 0);
        call.put("date", 1000L);
        call.put("duration", 60000L);
        old.insert("log", null, call);
        ContentValues message = new ContentValues();
        message.put("callerid", "call-1");
        message.put("number", "996555000111");
        message.put("messagetype", 1);
        message.put("deliverystatus", 200);
        message.put("date", 2000L);
        message.put("messagecontent", "From the old app");
        message.put("received", 2000L);
        old.insert("messages", null, message);
        // Closed, so the open during start-up finds the file without another handle on it.
        old.close();

        DataHelper dataHelper = TestAccount.openDatabases(context);

        assertEquals(16, dataHelper.readableDatabase.getVersion());
        // The search returns the single call inserted above.
        assertEquals(1, dataHelper.searchCallLogs("").getCount());
        Cursor messages = dataHelper.getMessages("996555000111");
        assertEquals(1, messages.getCount());
        // The old messagecontent value is read through the current content column; is_emo_only
        // reads 0 for a row that had no such value.
        assertEquals("From the old app", messages.getString(messages.getColumnIndex("content")));
        assertEquals(0, messages.getInt(messages.getColumnIndex("is_emo_only")));
        messages.close();
    }
}
