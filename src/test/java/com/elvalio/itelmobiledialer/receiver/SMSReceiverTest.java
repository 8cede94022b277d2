/*
 * Sends one SMS to the app twice as SMS_RECEIVED broadcasts, with the PDU bytes in pdus and the
 * 3gpp format. It then runs the main looper so the receiver handles both, and checks the messages
 * table: one row for the sender's number, with the decoded text and message type 4.
 */
package com.elvalio.itelmobiledialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An SMS the phone receives is copied into the app's messages as an SMS row, once however often
 * it is delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

    /** An SMS-DELIVER PDU, as the radio hands it over: "How are you?" from +31641600986. */
    private static final String PDU =
            "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    @Test
    public void receivedSmsIsStoredOnce() {
        // TestAccount prepares a logged-in context and opens its databases before any broadcast is
        // sent.
        Context context = TestAccount.logIn();
        DataHelper dataHelper = TestAccount.openDatabases(context);

        // As the system delivers SMS_RECEIVED to the receiver the manifest declares, here twice,
        // as a repeated delivery of the same SMS.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{hex(PDU)});
        sms.putExtra("format", "3gpp");
        context.sendBroadcast(sms);
        // The same intent is sent again, so a row count of 1 shows that the repeated delivery is
        // dropped.
        context.sendBroadcast(sms);
        // Broadcasts are delivered on the main looper; idle runs both before the query.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor cursor = dataHelper.writableDatabase.query("messages", null, "number = ?",
                new String[]{"31641600986"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("How are you?", cursor.getString(cursor.getColumnIndex("messagecontent")));
        assertEquals(4, cursor.getInt(cursor.getColumnIndex("messagetype")));
        cursor.close();
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. F0 becomes (byte) 0xF0, which is -16; the
     * text is expected to have an even length.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255, and the cast keeps the low eight bits, so values above 127
            // wrap to negatives.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
