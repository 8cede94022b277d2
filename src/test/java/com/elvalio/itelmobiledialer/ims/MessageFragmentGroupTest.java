package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.ChatMessage;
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

import java.util.ArrayList;
import java.util.Arrays;

import operatorserver.SipMessage;

/**
 * The group conversation screen (MessageFragmentGroup in MessageActivity) with the app's service
 * against the switch, two other members playing SIP clients: a new group made on the screen and
 * written to; a member's message shown and seen, their typing, a rename and leaving the group
 * shown; a sent message's info showing who has it and who has seen it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentGroupTest {

    private static final String USER = "996555000444";
    private static final String B = "996555000555";
    private static final String C = "996555000666";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser b;
    private TestSipUser c;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startService();
        app.awaitBroadcast("com.elvalio.dialer.dialpad_intent_filter",
                "com.elvalio.itelmobiledialer.message.update_registration_image", true);
        b = member(B);
        c = member(C);
    }

    @After
    public void tearDown() {
        b.close();
        c.close();
    }

    private TestSipUser member(String number) throws Exception {
        app.server.addUser(number, number + "-secret");
        TestSipUser user = new TestSipUser(number, number + "-secret", app.server.getSipPort());
        assertEquals(200, user.register());
        return user;
    }

    @Test
    public void newGroupIsAnnouncedAndWrittenTo() throws Exception {
        MessageFragmentGroup screen = openNewGroup();
        assertEquals("Team", ((TextView) screen.getView().findViewById(R.id.tvGroupName)).getText().toString());
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            assertTrue(update(member, "group-create").getBody().contains("Name: Team"));
        }

        screen.messageInput.setText("hello team");
        screen.getView().findViewById(R.id.ivSend).performClick();
        app.idle();

        for (TestSipUser member : new TestSipUser[]{b, c}) {
            SipMessage message = member.awaitRequest("MESSAGE");
            assertNotNull(message);
            assertEquals(MessageFragmentGroup.currentGroupId, message.getHeader("X-GroupID"));
            assertEquals("hello team", message.getBody());
        }
        assertEquals("", screen.messageInput.getText().toString());
        app.await("the sent message on screen", () -> shows(screen, "hello team"));
    }

    @Test
    public void screenFollowsTheGroup() throws Exception {
        MessageFragmentGroup screen = openNewGroup();
        String group = MessageFragmentGroup.currentGroupId;
        update(b, "group-create");

        // B's app writes to the group: the members but B in the fan-out list
        assertEquals(200, b.sendMessage(group, "hi from b", "X-GroupID: " + group,
                "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + C));
        app.await("B's message on screen", () -> shows(screen, "hi from b"));
        SipMessage seen = update(b, "seen");
        assertEquals(app.row("group_messages", "messagecontent = ?", "hi from b").getAsString("callerid"),
                seen.getHeader("Call-ID"));

        assertEquals(200, b.sendUpdate(group, "Event: IM", "X-Status: typing", "X-GroupID: " + group));
        View typing = screen.getView().findViewById(R.id.tvTyping);
        app.await("B typing on screen", () -> typing.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) typing).getText().toString().contains(B));

        app.send("changegroupname", group, "Project");
        TextView name = screen.getView().findViewById(R.id.tvGroupName);
        app.await("the new name on screen", () -> "Project".equals(name.getText().toString()));

        app.send("leavegroup", group);
        EditText input = screen.getView().findViewById(R.id.etMessage);
        app.await("the input closed", () -> !input.isEnabled());
    }

    @Test
    public void messageInfoShowsDeliveredAndSeenPerMember() throws Exception {
        MessageFragmentGroup screen = openNewGroup();
        String group = MessageFragmentGroup.currentGroupId;
        screen.messageInput.setText("who saw this?");
        screen.getView().findViewById(R.id.ivSend).performClick();
        app.idle();
        SipMessage toB = b.awaitRequest("MESSAGE");
        assertNotNull(c.awaitRequest("MESSAGE"));
        String callId = toB.getHeader("Call-ID");
        app.await("the delivery to both", () -> app.row("message_status_table",
                "callerid = ? and number = ? and delivery_time > 0", callId, C) != null
                && app.row("message_status_table", "callerid = ? and number = ? and delivery_time > 0", callId, B) != null);
        // B's app has shown it: its seen receipt goes to the group
        assertEquals(200, b.sendUpdateFor(group, callId, "Event: IM", "X-Status: seen", "X-GroupID: " + group,
                "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + C));
        app.await("B's seen", () -> app.row("message_status_table",
                "callerid = ? and number = ? and seen_time > 0", callId, B) != null);

        // select the message, and its info in the selection's menu
        app.await("the sent message on screen", () -> shows(screen, "who saw this?"));
        messageRow(screen, "who saw this?").performLongClick();
        screen.getView().findViewById(R.id.ivSelectionMenu).performClick();
        screen.getView().findViewById(R.id.btnInfo).performClick();
        Intent info = shadowOf(screen.getActivity()).getNextStartedActivity();
        assertEquals(MessageStatusDetailsActivityGroup.class.getName(), info.getComponent().getClassName());
        assertEquals(callId, info.getStringExtra("KEY_CALL_ID"));
        assertEquals(group, info.getStringExtra("KEY_GROUP_ID"));

        MessageStatusDetailsActivityGroup details = Robolectric.buildActivity(MessageStatusDetailsActivityGroup.class, info).setup().get();
        assertEquals(Arrays.asList(B), names(details.findViewById(R.id.lvSeen)));
        assertEquals(Arrays.asList(C), names(details.findViewById(R.id.lvDelivered)));
    }

    /** The conversation MessageActivity opens for a new group of B and C named Team. */
    private MessageFragmentGroup openNewGroup() {
        Intent intent = new Intent(app.context, MessageActivity.class)
                .putExtra("GROUP_NAME", "Team")
                .putStringArrayListExtra("SELECTED_NUMBERS", new ArrayList<>(Arrays.asList(B, C)));
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        app.idle();
        return (MessageFragmentGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** True when the screen's list holds a message with this text. */
    private static boolean shows(MessageFragmentGroup screen, String text) {
        for (ChatMessage message : adapter(screen).messages) {
            if (text.equals(message.content)) {
                return true;
            }
        }
        return false;
    }

    /** The row of the message with this text, laid out. */
    private View messageRow(MessageFragmentGroup screen, String text) {
        android.support.v7.widget.RecyclerView list = screen.getView().findViewById(R.id.rvMessages);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        ArrayList<ChatMessage> messages = adapter(screen).messages;
        for (int i = 0; i < messages.size(); i++) {
            if (text.equals(messages.get(i).content)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static MessageFragmentGroup.MessageAdapter adapter(MessageFragmentGroup screen) {
        android.support.v7.widget.RecyclerView list = screen.getView().findViewById(R.id.rvMessages);
        return (MessageFragmentGroup.MessageAdapter) list.getAdapter();
    }

    /** The names shown in a status list. */
    private static ArrayList<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tvNameOfQuotee)).getText().toString());
        }
        return names;
    }

    /** The next UPDATE member receives whose X-Status is status (earlier other ones are passed over). */
    private static SipMessage update(TestSipUser member, String status) throws InterruptedException {
        SipMessage update;
        while ((update = member.awaitRequest("UPDATE")) != null && !status.equals(update.getHeader("X-Status"))) {
        }
        assertNotNull("no " + status, update);
        return update;
    }
}
