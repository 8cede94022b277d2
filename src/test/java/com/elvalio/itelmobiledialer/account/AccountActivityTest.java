/*
 * Tests the account screen with the ServiceHarness rule, through which setUp logs USER in and
 * starts the app registered with the server. setUp also fills MemoryCache's static contact lookup
 * keys, which tearDown clears so they don't reach other tests. open() ends any earlier screen
 * before building a new one, so a reopened screen runs its start-up requests again; tearDown ends
 * the last one. Effects on the server or on views are awaited through app.await with a named
 * condition, and the lifecycle is always ended in pause, stop, destroy order.
 */
package com.elvalio.itelmobiledialer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The account screen against the operator server replacement: "My contacts" for the profile
 * picture reaches the server (request 112, nonce, then the choice with the contacts' numbers);
 * call forwarding is set, asked for when the screen opens and stopped; the status picked and
 * typed there reaches a user who watches this one's presence; and with its dialer switch on, a
 * call abroad dialled with the phone's dialer is taken from the phone and offered as an app call.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * USER is the logged-in account; FRIEND and COLLEAGUE are the two numbers cached as contacts
     * who use the app.
     */
    private static final String USER = "996555000933";
    private static final String FRIEND = "996555000944";
    private static final String COLLEAGUE = "996555000955";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    /**
     * Null until the first open(); kept so open() and tearDown can end the screen's lifecycle.
     */
    private ActivityController<AccountActivity> controller;

    @Before
    public void setUp() {
        app.logIn(USER, "secret");
        app.startRegistered();
        // the app users among the device's contacts, as the contact loader caches them
        MemoryCache.contactSubscriberLookupKeys.put(FRIEND, "lookup-friend");
        MemoryCache.contactSubscriberLookupKeys.put(COLLEAGUE, "lookup-colleague");
    }

    @After
    public void tearDown() {
        MemoryCache.contactSubscriberLookupKeys.clear();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private AccountActivity open() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(AccountActivity.class).setup();
        return controller.get();
    }

    @Test
    public void myContactsForThePictureReachesTheServer() {
        AccountActivity screen = open();
        // Item 1 of the privacy list is "My contacts"; the server's set for USER must equal both
        // cached numbers, compared as a set because their order is not fixed.
        screen.findViewById(R.id.llProfilePicturePrivacy).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        app.await("the server to record the picture's privacy",
                () -> new HashSet<>(Arrays.asList(FRIEND, COLLEAGUE)).equals(app.server.profilePicturePrivacy(USER)));
        // The label is checked only after the server holds the choice.
        assertEquals(screen.getString(R.string.myContacts),
                ((TextView) screen.findViewById(R.id.tvProfilePicturePrivacy)).getText().toString());
    }

    @Test
    public void callForwardingIsSetQueriedAndStopped() {
        AccountActivity screen = open();
        // A new account starts with forwarding off; waiting for that text first lets the opening
        // query answer before the button is used.
        awaitForwarding(screen, screen.getString(R.string.call_forwarding_off));
        screen.findViewById(R.id.btnForwardCalls).performClick();
        // With the number field empty the tap shows a prompt toast rather than setting forwarding.
        assertEquals(screen.getString(R.string.enter_forwarding_number), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.etCallForwarding)).setText(FRIEND);
        screen.findViewById(R.id.btnForwardCalls).performClick();
        awaitForwarding(screen, screen.getString(R.string.call_forwarding_to, FRIEND));

        // A freshly built screen can only show FRIEND through its own query to the server, not
        // from the earlier screen's state.
        screen = open();
        awaitForwarding(screen, screen.getString(R.string.call_forwarding_to, FRIEND));
        screen.findViewById(R.id.btnStopForwarding).performClick();
        awaitForwarding(screen, screen.getString(R.string.call_forwarding_off));
    }

    private void awaitForwarding(AccountActivity screen, String text) {
        TextView forwarding = screen.findViewById(R.id.tvCallForwarding);
        // The condition reads the view each time it is checked, so it sees text set after this
        // call.
        app.await("the screen to show \"" + text + "\"", () -> text.equals(forwarding.getText().toString()));
    }

    @Test
    public void statusReachesAnotherUsersPresence() throws Exception {
        // A second SIP user registered with the server; closed in finally so its connection does
        // not outlive the test.
        TestSipUser friend = app.registeredUser(FRIEND, "friend-secret");
        try {
            // 200 means the server accepted FRIEND's presence subscription to USER, so later
            // status changes reach it as NOTIFY messages.
            assertEquals(200, friend.subscribe(USER));
            AccountActivity screen = open();
            screen.findViewById(R.id.llAvailability).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            ((EditText) screen.findViewById(R.id.etStatusNote)).setText("In a meeting");
            screen.findViewById(R.id.btnStatusNote).performClick();

            // Both lines must appear in one NOTIFY body; matching the trailing CRLF keeps a longer
            // status or note from passing.
            app.await("the friend to see the user busy in a meeting", () -> friend.getReceived().stream()
                    .anyMatch(m -> m.getMethod().equals("NOTIFY") && m.getBody().contains("Status: busy\r\n")
                            && m.getBody().contains("Note: In a meeting\r\n")));
            // Item 1 of the availability list is the busy status.
            assertEquals(screen.getString(R.string.busy),
                    ((TextView) screen.findViewById(R.id.tvAvailability)).getText().toString());
        } finally {
            friend.close();
        }
    }

    @Test
    public void callAbroadFromThePhonesDialerIsInterceptedOnceTheSwitchIsOn() {
        // One click turns the switch on for the freshly opened screen; useVoip is a static flag
        // the call path reads.
        open().findViewById(R.id.swIntegrateWithDialer).performClick();
        DialerService.useVoip = true;

        // As the phone's dialer sends the outgoing call to its ordered receivers.
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        // The extra carries the number as dialled with spaces, while the initial result data
        // carries it in compact form; the expected number in the dialog has no plus sign.
        call.putExtra(Intent.EXTRA_PHONE_NUMBER, "+44 20 7183 8750");
        // A one-element array lets the receiver write back; "unset" tells a final receiver that
        // never ran apart from one that saw null result data.
        final String[] placed = {"unset"};
        // The final receiver runs after the app's receivers and sees the result data they left.
        app.context.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                placed[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "+442071838750", null);
        // Runs the queued broadcast delivery, so the assertions below see its outcome.
        app.idle();

        // The phone places no call; the app asks how to call instead.
        assertNull(placed[0]);
        Intent dialog = shadowOf(app.context).getNextStartedActivity();
        assertEquals(InternationalCallInterceptDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("442071838750", dialog.getStringExtra("number"));
    }
}
