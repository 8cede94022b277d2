/*
 * Runs each call case between the app and a second registered user. The app is driven as its
 * screens drive it, through broadcast requests or real CallFrameGUIActivity buttons, and the other
 * user through its SIP client. Outcomes are read from the SIP responses that client gets, the
 * broadcasts the harness records, and rows in the log table. Those rows are told apart by type: 0
 * for placed, 1 for received and 2 for missed calls, as these tests query them. awaitStarted
 * drains Robolectric's queue of started activities, so each start is matched at most once.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls with another registered user through the switch, as the dial pad and the call screen ask
 * DialerService for them: placing one, answering or refusing one that comes in, a missed one,
 * and the dialogs of a call the other side refuses. Each leaves its row in the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";
    private static final String FROM_DIALER = "com.elvalio.dialer.broadcastfromdialer";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
    }

    @After
    public void tearDown() {
        other.close();
    }

    @Test
    public void outgoingCallRingsIsAnsweredAndLogged() throws Exception {
        app.send("startcall", OTHER);

        TestSipUser.Call call = other.awaitCall();
        assertNotNull(call);
        app.awaitBroadcast(FROM_DIALER, "display_status", app.context.getString(R.string.call_progressing));
        other.answer(call, 40000);
        app.awaitBroadcast(FROM_DIALER, "callConnectedFrom", "200ok");
        assertNotNull(other.awaitRequest("ACK"));
        // hangUp returns the app's answer to the other side's BYE, which must be 200.
        assertEquals(200, other.hangUp(call));

        app.awaitBroadcast(FROM_DIALER, "display_status", app.context.getString(R.string.call_disconnected_from_other_side));
        app.await("the call log row", () -> app.row("log", "number = ? and type = 0", OTHER) != null);
    }

    @Test
    public void incomingCallShowsTheCallScreenAndIsAnswered() throws Exception {
        TestSipUser.Call call = other.call(USER, 40002);
        // The 180 Ringing must arrive before the test looks for the call screen the app starts.
        assertTrue(other.awaitProvisional(call, 180));

        Intent screen = awaitStarted(CallFrameGUIActivity.class);
        assertEquals("incoming", screen.getStringExtra("from_dialer"));
        CallFrameGUIActivity activity = Robolectric.buildActivity(CallFrameGUIActivity.class, screen).setup().get();
        assertEquals(OTHER, ((TextView) activity.findViewById(R.id.call_number)).getText().toString());
        // idle() delivers what the click queued, so the 200 OK can go out to the caller.
        activity.findViewById(R.id.accept_call).performClick();
        app.idle();

        assertEquals(200, other.awaitAnswer(call, 10000).getStatusCode());
        app.awaitBroadcast(FROM_DIALER, "callConnectedFrom", "accept");
        activity.findViewById(R.id.end_call).performClick();
        app.idle();
        assertNotNull(other.awaitRequest("BYE"));
        app.await("the call log row", () -> app.row("log", "number = ? and type = 1", OTHER) != null);
    }

    @Test
    public void incomingCallIsRejectedFromItsNotification() throws Exception {
        // The flag is set before the call arrives, since the notification is looked for right
        // after it.
        ProfilePrefs.setBoolean("USER_READY_FOR_NOTIFICATION", true);
        TestSipUser.Call call = other.call(USER, 40004);
        assertTrue(other.awaitProvisional(call, 180));

        Notification notification = awaitCallNotification();
        // The first action is the dismiss one. Its saved intent opens CallFrameGUIActivity, and
        // building that activity is what sends the refusal the caller sees as 486.
        Intent dismiss = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildActivity(CallFrameGUIActivity.class, dismiss).setup();
        app.idle();

        assertEquals(486, other.awaitAnswer(call, 10000).getStatusCode());
        app.await("the call log row", () -> app.row("log", "number = ? and type = 1", OTHER) != null);
    }

    @Test
    public void callCancelledByTheCallerIsLoggedAsMissed() throws Exception {
        TestSipUser.Call call = other.call(USER, 40006);
        assertTrue(other.awaitProvisional(call, 180));
        // The CANCEL itself is answered 200, and the original INVITE is then closed with 487.
        assertEquals(200, other.cancel(call));

        assertEquals(487, other.awaitAnswer(call, 10000).getStatusCode());
        app.await("the missed call row", () -> app.row("log", "number = ? and type = 2", OTHER) != null);
        // Requiring exactly 1 also fails if the same missed call were counted twice.
        app.await("the missed-call count", () -> MissedCallCounter.getMissedCallCount() == 1);
        app.await("the missed call in the chat",
                () -> app.row("messages", "number = ? and messagecontent = ?", OTHER, "<<<{{<<<Missed audio call>>>}}>>>") != null);
    }

    @Test
    public void busyNumberShowsTheBusyDialog() throws Exception {
        app.send("startcall", OTHER);
        TestSipUser.Call call = other.awaitCall();
        other.reject(call, 486, "Busy Here");

        Intent dialog = awaitStarted(DialogActivity.class);
        assertEquals(DialogActivity.DialogType.BUSY, dialog.getSerializableExtra("KEY_DIALOG_TYPE"));
        // A refused call is still logged with the placed-call type 0.
        app.await("the call log row", () -> app.row("log", "number = ? and type = 0", OTHER) != null);
    }

    @Test
    public void unknownNumberShowsTheInvalidNumberDialog() {
        // This number is never added to the server, so the switch has no user to route it to.
        app.send("startcall", "996555000999");

        Intent dialog = awaitStarted(DialogActivity.class);
        assertEquals(DialogActivity.DialogType.INVALID_NUMBER, dialog.getSerializableExtra("KEY_DIALOG_TYPE"));
    }

    /** The next activity of this class the app starts, waiting for it. */
    private Intent awaitStarted(Class<?> activity) {
        Intent[] found = new Intent[1];
        app.await(activity.getSimpleName() + " to start", () -> {
            Intent started;
            // getNextStartedActivity removes each intent it returns, so starts of other classes
            // are dropped while looking, and a later call sees only newer starts.
            while ((started = shadowOf(app.context).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && activity.getName().equals(started.getComponent().getClassName())) {
                    // An array cell carries the match out of the lambda, which can only capture
                    // effectively final locals.
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The incoming-call notification (40006) with its Cancel and Answer actions, waiting for it. */
    private Notification awaitCallNotification() {
        NotificationManager manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        app.await("the incoming-call notification", () -> shadowOf(manager).getNotification(40006) != null);
        return shadowOf(manager).getNotification(40006);
    }
}
