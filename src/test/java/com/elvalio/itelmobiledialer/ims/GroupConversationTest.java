/*
 * Drives a group chat of the app's user and two registered SIP members through the real service,
 * the message screen and the switch, and checks both the wire and the screen. setUp logs in,
 * registers members B and C, stores and announces the group, and opens its conversation. Each test
 * then sends from the screen or from a member and waits, by polling through the harness, for SIP
 * requests, database rows or views. The helpers find message bubbles, status names and UPDATEs by
 * their visible text or headers. tearDown destroys whichever activity `controller` last held and
 * closes both member clients.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import operatorserver.SipMessage;

/**
 * A group conversation (MessageActivity with MessageFragmentGroup) of the app's user and two
 * other members (SIP clients), through DialerService and the switch: what the screen sends
 * reaches the members, what a member sends and types shows, a sent message's info tells who
 * has it and who has seen it, a sent picture shows its upload progress and keeps its file, and
 * what is sent in a group whose keys this phone hasn't got goes plain.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupConversationTest {

    private static final String USER = "996555000444";
    private static final String B = "996555000555";
    private static final String C = "996555000666";
    /**
     * The id is the creator's number followed by a 13-digit suffix, the same shape the voice test
     * builds for B's group from B's number.
     */
    private static final String GROUP = "9965550004441700000000000";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    /**
     * Both members are re-created for every test by setUp and closed in tearDown, so no SIP state
     * carries over between tests.
     */
    private TestSipUser b;
    private TestSipUser c;
    private ActivityController<MessageActivity> controller;
    private MessageActivity activity;

    @Before
    public void setUp() throws Exception {
        // Logging in comes before the service starts registered, and both come before the members
        // are made and the group is announced.
        app.logIn(USER, "secret");
        app.startRegistered();
        b = member(B);
        c = member(C);
        // a group made and announced, as MessageFragmentGroup.createGroup does
        DataHelper.getInstance(app.context).createGroup(GROUP, GROUP, "Team", USER + ";" + B + ";" + C, USER, 1, "1", 0);
        // Each member must receive a group-create UPDATE before the screen opens; `update` skips
        // any other UPDATEs that arrive first.
        app.send("creategroup", GROUP, "Team");
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            assertNotNull(update(member, "group-create"));
        }
        openGroup(GROUP);
    }

    @After
    public void tearDown() {
        // The voice test swaps `controller` for a second activity, so this destroys whichever
        // activity is open last.
        controller.pause().stop().destroy();
        b.close();
        c.close();
    }

    private TestSipUser member(String number) throws Exception {
        return app.registeredUser(number, number + "-secret");
    }

    @Test
    public void aTypedMessageReachesEveryMemberAndEachDeliveryIsNoted() throws Exception {
        send("hello team");

        // The loop keeps the last member's Call-ID and the delivery check uses it for both B and
        // C, so both copies are expected to share one Call-ID in message_status_table.
        String callId = null;
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            SipMessage message = member.awaitRequest("MESSAGE");
            assertNotNull(message);
            assertEquals(GROUP, message.getHeader("X-GroupID"));
            assertEquals("hello team", message.getBody());
            callId = message.getHeader("Call-ID");
        }
        // The input box is emptied once the message has gone.
        assertEquals("", fragment().messageInput.getText().toString());
        // Copied into a final local so the lambda below can capture it.
        String id = callId;
        app.await("the delivery to each member", () -> delivered(id, B) && delivered(id, C));
    }

    @Test
    public void aMemberMessageIsShown() throws Exception {
        // B's app sends to the group as the app does: the members but B in the fan-out list
        assertEquals(200, b.sendMessage(GROUP, "hi from b", "X-GroupID: " + GROUP,
                "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + C));
        app.await("B's message shown", () -> bubble("hi from b") != null);
        assertEquals(B, ((TextView) bubble("hi from b").findViewById(R.id.tvSender)).getText().toString());
    }

    @Test
    public void aMemberSealedMessageIsShownInClearAndAReplyGoesSealed() throws Exception {
        String key = app.server.groupPrivateKey(GROUP);
        String seed = app.server.groupSeed(GROUP);
        PrintStream out = System.out;
        // Everything printed while B's sealed message is received is captured, so the later checks
        // can search it for the key and seed.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(200, b.sendMessage(GROUP, ConversationTest.seal("the plan", key, seed), "X-GroupID: " + GROUP,
                    "X-Encrypted: 1", "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + C));
            app.await("B's message shown in clear", () -> bubble("the plan") != null);
        } finally {
            // Restored in finally so that a failed wait does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // the keys came, and their secret halves were not printed to the log
        assertFalse(printed.toString().contains(key));
        assertFalse(printed.toString().contains(seed));

        // the group's keys are kept and the group is encrypted: a reply goes out sealed with them
        send("agreed");
        SipMessage reply = b.awaitRequest("MESSAGE");
        assertEquals("1", reply.getHeader("X-Encrypted"));
        // Decrypting with the server's own key and seed shows the reply was sealed with the
        // group's stored keys.
        assertEquals("agreed", new String(End2EndEncryption.decrypt(reply.getBody().getBytes(StandardCharsets.UTF_8), key, seed),
                StandardCharsets.UTF_8));
        app.await("the reply shown in clear", () -> bubble("agreed") != null);
    }

    @Test
    public void withoutTheGroupsKeysAVoiceMessageAndAReplyGoPlain() throws Exception {
        // the group made on this phone has no keys: a held voice message reaches a member plain
        click(R.id.ivMic);
        // The down event starts a recording. The recorder's file is then filled with random bytes,
        // so the upload has content. The up event's time of 1100 matches the real second-long
        // pause in between.
        View hold = activity.findViewById(R.id.btnHoldToRecord);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(fragment().recorder.file.toPath(), MediaGalleryActivityTest.randomBytes(6, 8000));
        Thread.sleep(1100);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 0, 0, 0));
        app.idle();
        SipMessage voice = b.awaitRequest("MESSAGE");
        // The body must be exactly `sendFILE:{{{`, digits, `-voice_`, digits, `.m4a`, then `}}}`.
        // The body is the failure message, so a mismatch shows what arrived.
        assertTrue(voice.getBody(), voice.getBody().matches("sendFILE:\\{\\{\\{\\d+-voice_\\d+\\.m4a}}}"));
        // With no X-Encrypted header, the message went plain.
        assertNull(voice.getHeader("X-Encrypted"));

        // B makes an encrypted group; a reply typed before its keys come reaches B plain
        String plans = B + "1700000000001";
        // The UPDATE carries B's group in header-like lines, including Encrypted: 1. Its fan-out
        // list names the user and C, as a group-create from B's app would.
        assertEquals(200, b.sendUpdateWithBody(plans, "Name: Plans\r\nMembers: " + B + ";" + USER + ";" + C
                + "\r\nMember: \r\nType: 1\r\nEncrypted: 1\r\n", "Event: IM", "X-Status: group-create",
                "X-GroupID: " + plans, "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + C));
        // The reply is sent only after the group is stored with encryption state 1, so it is known
        // to be plain only because no keys came with it.
        app.await("B's group stored encrypted", () -> DataHelper.getInstance(app.context).getGroupEncryptionState(plans) == 1);
        // The first screen is destroyed before the new group opens, as `openGroup` overwrites
        // `controller` and `activity`.
        controller.pause().stop().destroy();
        openGroup(plans);
        send("count me in");
        SipMessage reply = b.awaitRequest("MESSAGE");
        assertEquals("count me in", reply.getBody());
        assertNull(reply.getHeader("X-Encrypted"));
    }

    @Test
    public void aMemberTypingIsShown() throws Exception {
        // The typing UPDATE has no fan-out list; the screen only has to react to the X-Status and
        // X-GroupID headers.
        assertEquals(200, b.sendUpdate(GROUP, "Event: IM", "X-Status: typing", "X-GroupID: " + GROUP));
        TextView typing = (TextView) activity.findViewById(R.id.tvTyping);
        app.await("B typing shown", () -> typing.getVisibility() == View.VISIBLE);
        // The label is the group_is_typing string formatted with the typer's number, not a contact
        // name.
        assertEquals(activity.getString(R.string.group_is_typing, B), typing.getText().toString());
    }

    @Test
    public void aSentMessageInfoShowsWhoHasItAndWhoHasSeenIt() throws Exception {
        send("who saw this?");
        // C's copy is awaited too, so both deliveries can be checked before B's seen receipt is
        // sent.
        String callId = b.awaitRequest("MESSAGE").getHeader("Call-ID");
        assertNotNull(c.awaitRequest("MESSAGE"));
        app.await("the delivery to each member", () -> delivered(callId, B) && delivered(callId, C));
        // B's app has shown it: its seen receipt goes to the group
        assertEquals(200, b.sendUpdateFor(GROUP, callId, "Event: IM", "X-Status: seen", "X-GroupID: " + GROUP,
                "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + C));
        // The seen receipt counts only once B's status row has a seen_time above zero.
        app.await("B's seen noted", () -> app.row("message_status_table",
                "callerid = ? and number = ? and seen_time > 0", callId, B) != null);

        app.await("the sent message shown", () -> bubble("who saw this?") != null);
        // A long click selects the bubble. The selection menu then offers Info, whose click starts
        // the details activity instead of opening it in place.
        bubble("who saw this?").performLongClick();
        click(R.id.ivSelectionMenu);
        click(R.id.btnInfo);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageStatusDetailsActivityGroup.class.getName(), info.getComponent().getClassName());
        // The details screen is built from the very intent the conversation started, so its extras
        // are the ones the app passes.
        MessageStatusDetailsActivityGroup details = Robolectric.buildActivity(MessageStatusDetailsActivityGroup.class, info).setup().get();
        // B has seen the message and is listed only under Seen. C has it but has not seen it and
        // is listed only under Delivered.
        assertEquals(Arrays.asList(B), names(details.findViewById(R.id.lvSeen)));
        assertEquals(Arrays.asList(C), names(details.findViewById(R.id.lvDelivered)));
    }

    @Test
    public void aSentPictureShowsItsUploadProgressAndKeepsItsFile() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/team.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), MediaGalleryActivityTest.randomBytes(4, 60000));
        // what the pending bubble shows at each progress report
        List<String> shown = new ArrayList<>();
        // For every progress broadcast, this records the percentage the picture's pending bubble
        // shows at that moment. It records null when the bubble is not laid out or its progress
        // text is hidden.
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                View row = bubble(picture.getPath());
                TextView progress = row == null ? null : (TextView) row.findViewById(R.id.tvProgress);
                shown.add(progress == null || progress.getVisibility() != View.VISIBLE ? null : progress.getText().toString());
            }
        };
        // Registered before the send, so no progress report is missed.
        LocalBroadcastManager.getInstance(app.context).registerReceiver(watcher, new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));

        // sent from the gallery's confirmation, as the group's gallery opens it
        ActivityController<MediaSendConfirmationActivity> confirmation = Robolectric.buildActivity(MediaSendConfirmationActivity.class,
                new Intent(app.context, MediaSendConfirmationActivity.class).putExtra("filepath", picture.getPath())
                        .putExtra("username", "Team").putExtra("KEY_GROUP_ID", GROUP)).setup();
        confirmation.get().findViewById(R.id.imageButton).performClick();
        // The confirmation screen is torn down straight after sending; the upload and message
        // carry on through the service.
        confirmation.pause().stop().destroy();
        String body;
        try {
            app.await("the file message at a member", () -> !MediaGalleryActivityTest.messages(b).isEmpty());
            body = MediaGalleryActivityTest.messages(b).get(0);
            // If the body has the sendFILE:{{{…}}} form seen for voice messages, dropping its
            // 12-character prefix and 3-character suffix leaves the name the bubble shows.
            app.await("the sent picture shown", () -> bubble(body.substring(12, body.length() - 3)) != null);
        } finally {
            // Unregistered in finally, so a failed wait does not leave the receiver attached to
            // the shared LocalBroadcastManager.
            LocalBroadcastManager.getInstance(app.context).unregisterReceiver(watcher);
        }
        // At least one report showed 100%. The whole list is the failure message.
        assertTrue(shown.toString(), shown.contains("100%"));
        // The stored group message keeps the picture's original local path, found by the exact
        // body B received.
        assertEquals(picture.getPath(), app.row("group_messages", "messagecontent = ?", body).getAsString("filepath"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the group's conversation as DialerService does (openGroupMessage: the group's id). */
    private void openGroup(String groupId) {
        // The conversation is chosen only by the group_id extra; no user name or number is passed.
        Intent intent = new Intent(app.context, MessageActivity.class).putExtra("group_id", groupId);
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        activity = controller.get();
        // Idling lets the fragment finish loading the group's messages before a test reads the
        // screen.
        app.idle();
    }

    private MessageFragmentGroup fragment() {
        // A MessageFragmentGroup is assumed to be in the container, since a group id was passed;
        // any other fragment would fail the cast.
        return (MessageFragmentGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void send(String text) {
        fragment().messageInput.setText(text);
        // The send button reads the input box, so the text must be set first.
        click(R.id.ivSend);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs the work the click posted, so the next step sees its
        // result.
        app.idle();
    }

    private boolean delivered(String callId, String member) {
        // A member counts as delivered once their status row for this Call-ID has a delivery_time
        // above zero.
        return app.row("message_status_table", "callerid = ? and number = ? and delivery_time > 0", callId, member) != null;
    }

    /** The row of the conversation whose message text is text, or null. */
    private View bubble(String text) {
        // Only rows currently laid out are searched, so a bubble scrolled off screen reads as
        // absent. The first row whose tvContent text matches exactly is returned.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView content = (TextView) child.findViewById(R.id.tvContent);
            if (content != null && text.equals(content.getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** The names shown in a status list. */
    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        // Each row is built by the adapter itself, so names are found even when the list has not
        // been laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tvNameOfQuotee)).getText().toString());
        }
        return names;
    }

    /** The next UPDATE member receives whose X-Status is status (earlier other ones are passed over). */
    private static SipMessage update(TestSipUser member, String status) throws InterruptedException {
        SipMessage update;
        // The empty loop keeps awaiting UPDATEs until one has the wanted X-Status or the await
        // returns null.
        while ((update = member.awaitRequest("UPDATE")) != null && !status.equals(update.getHeader("X-Status"))) {
        }
        // A null result means the wait ended without the wanted UPDATE, and it fails with the
        // status named.
        assertNotNull("no " + status, update);
        return update;
    }
}
