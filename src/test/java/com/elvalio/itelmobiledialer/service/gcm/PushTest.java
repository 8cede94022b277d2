/*
 * Drives GCMMessageListenerService under Robolectric with hand-built RECEIVE intents and checks
 * what each push leaves behind. A type "1" push with text must store one message row for the
 * sender and post one notification showing that text, and a push of either type without text must
 * start DialerService with a "got_push" extra. setUp must run first: it logs in, opens the
 * databases and clears the static state the push handling keeps. push builds the intent, runs the
 * service through its whole lifecycle and then drains the main looper, so that work the service
 * posted has finished before any assertion runs.
 */
package com.elvalio.itelmobiledialer.service.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TestAccount;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Push messages: a chat message pushed while the app is away is stored and notified, and a
 * wake-up push starts the app's service so that it registers again.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String SENDER = "996555000111";

    private Application context;
    private DataHelper dataHelper;

    @Before
    public void setUp() {
        // The cast matters because shadowOf on an Application is what gives getNextStartedService
        // in the second test.
        context = (Application) TestAccount.logIn();
        dataHelper = TestAccount.openDatabases(context);
        // the app has run since log-in, which opens its settings too
        AccountPreferences.applyFirstLaunchDefaults(context);
        // no message pending, and this test's notifications shown in this test's app
        DialerService.pendingMessages.clear();
        CallNotificationBuilder.instance = null;
        // These static collections live as long as the JVM, so without clearing them a message or
        // call id handled in one test could change how the next test's push is handled.
        GCMMessageListenerService.handledCallIds.clear();
    }

    @Test
    public void messagePushIsStoredAndNotified() {
        // A type "1" push that carries text and a call id, which is the case that must be stored
        // and notified.
        push("1", "Hello", "call-7");

        Cursor cursor = dataHelper.getMessages(SENDER);
        // Exactly one row, so storing the same push twice would also fail here.
        assertEquals(1, cursor.getCount());
        assertEquals("Hello", cursor.getString(cursor.getColumnIndex("content")));
        cursor.close();
        List<Notification> shown = shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's body text must be the pushed message itself, not some other summary.
        assertEquals("Hello", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void wakeUpPushStartsTheService() {
        // Both types are pushed with no message and no call id; getNextStartedService hands back
        // started services oldest first, so each pass reads the start made by its own push.
        for (String type : new String[]{"0", "1"}) {
            push(type, null, null);

            Intent started = shadowOf(context).getNextStartedService();
            assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
            assertTrue(started.hasExtra("got_push"));
        }
    }

    /** Delivers a push as GCM does: the message's data as the RECEIVE intent's extras. */
    private void push(String type, String message, String callId) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "YOUR_GCM_SENDER_ID");
        intent.putExtra("type", type);
        intent.putExtra("number", SENDER);
        intent.putExtra("message", message);
        intent.putExtra("CallID", callId);
        // create, startCommand with flags 0 and start id 1, then destroy: one full delivery, as
        // the system would run the service for a single message.
        Robolectric.buildService(GCMMessageListenerService.class, intent).create().startCommand(0, 1).destroy();
        // Runs whatever the service posted to the main looper, so the stored row and the
        // notification exist before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
