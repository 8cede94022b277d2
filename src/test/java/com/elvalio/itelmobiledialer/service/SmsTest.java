/*
 * Sends one SMS through the running service and records how its stored row changes on the way. A
 * content observer on the messages URI takes a snapshot of the row each time the messages change.
 * Meanwhile the test sends the compose intent and waits for three snapshots. It then checks their
 * order and the stored text. Last, it waits for every SmsSendThread to end, so that no sender
 * thread outlives the test.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.processor.SmsHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SMS sent through the operator: the service stores it, the operator's server acknowledges
 * it, gives it a query id and reports it delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private static final String USER = "996555000777";
    private static final String TO = "996700123456";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void smsIsStoredSentAndDelivered() {
        app.logIn(USER, "secret");
        app.startService();
        // the SMS row's delivery status and query id each time the messages change once it is stored
        List<String> states = new CopyOnWriteArrayList<>();
        // With a null handler, onChange runs on whichever thread delivers the notification, not on
        // the test thread. That is why states is a CopyOnWriteArrayList: the await below reads it
        // while another thread may be adding to it.
        app.context.getContentResolver().registerContentObserver(DataHelper.MESSAGES_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                ContentValues sms = app.row("messages", "number = ? and messagetype = 3", TO);
                // Changes that come before the SMS row exists find no row and record nothing, so
                // the first snapshot is the stored row.
                if (sms != null) {
                    // A column with no value is concatenated as the text "null", which is why the
                    // expected snapshots read "2 null" until a query id arrives.
                    states.add(sms.getAsString("deliverystatus") + " " + sms.getAsString("query_id"));
                }
            }
        });

        // what the SMS screen sends: the recipients as typed and the text
        app.send(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("sendsms", "")
                .putExtra("to1", new String[]{"+" + TO}).putExtra("compose", "an sms"));

        // The wait ends at three snapshots, but the assertion needs exactly three. A fourth change
        // that lands before it runs makes the test fail.
        app.await("the delivery report", () -> states.size() >= 3);
        // stored as sending (2), sent (200), delivered (200, found by the server's query id)
        assertEquals(Arrays.asList("2 null", "200 null", "200 1"), states);
        // This lookup filters only on the number, so it expects a single message row for TO.
        assertEquals("an sms", app.row("messages", "number = ?", TO).getAsString("messagecontent"));
        // the sender sends each SMS three times, a second apart, whatever the replies
        app.await("the SMS sender to finish", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof SmsHandler.SmsSendThread));
    }
}
