/*
 * Three Robolectric scenarios run the dashboard's chat screens against the switch, with B and C
 * registered as separate SIP clients whose incoming requests can be awaited. setUp saves three
 * device contacts, copies them into the app's table and registers the user before B and C connect.
 * tearDown ends every activity opened through open and then closes both clients. announceGroup
 * stores a group of the user, B and C and sends its creation, so two scenarios start from a group
 * both members know. update and tap are the waiting helpers: the first skips UPDATEs until one
 * carries the wanted X-Status, and the second finds a chat row by name and waits for the screen it
 * starts.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ContactPickerInCallProgressingActivity;
import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.home.ChatListFragment;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import operatorserver.SipMessage;

/**
 * The chats from the dashboard, against the switch with two other users of the app (SIP
 * clients): the chats page opens a conversation and a group's, which is read once shown, a group
 * made from the menu of contacts learnt from their presence reaches its members,
 * and the group's details rename it, add and remove a member and leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsAndGroupsTest {

    private static final String USER = "996555000444";
    private static final String B = "996555000555";
    private static final String C = "996555000666";
    private static final String D = "996555000777";
    /**
     * Used as an opaque group id: it is passed twice to createGroup and sent as X-GroupID.
     */
    private static final String GROUP = "9965550004441700000000000";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser b;
    private TestSipUser c;
    /**
     * Every activity built through open is kept here, so tearDown can take each one down in the
     * order it was opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestContactsProvider phone = TestContactsProvider.register();
        phone.addContact("Bakyt", "0555 000 555", false);
        phone.addContact("Cholpon", "0555 000 666", false);
        phone.addContact("Daniyar", "0555 000 777", false);
        app.logIn(USER, "secret");
        // the phone's contacts in the app's table, as ContactManagerService copies them
        DataHelper.getInstance(app.context).reloadContactTable(
                app.context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null));
        // B and C connect only after the user's own registration is up.
        app.startRegistered();
        b = app.registeredUser(B, "b-secret");
        c = app.registeredUser(C, "c-secret");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        b.close();
        c.close();
    }

    @Test
    public void chatsPageOpensAConversationAndAGroupConversation() throws Exception {
        announceGroup();
        DashboardActivity dashboard = open(DashboardActivity.class, null);
        ((TabLayout) dashboard.findViewById(R.id.tabs)).getTabAt(2).select(); // the chats
        app.idle();
        // page finds ChatListFragment by type among the dashboard's fragments and fails if it is
        // missing.
        ListView chats = page(dashboard, ChatListFragment.class).getListView();
        // the group's chat holds the line noting its creation
        assertEquals(1, chats.getCount());

        // each new message signals the unseen count, and the page reads the chats again
        assertEquals(200, b.sendMessage(USER, "hi"));
        // C's message is addressed to the group id; X-GroupID marks it as a group message, and the
        // additional-to list names the other recipients, the user and B.
        assertEquals(200, c.sendMessage(GROUP, "hi team", "X-GroupID: " + GROUP,
                "X-iTelSwitchPlusAdditionalToList: " + USER + ";" + B));
        // One row for B's new conversation plus the group's, which existed already.
        app.await("both chats", () -> chats.getCount() == 2);

        // "1" is the unread count on B's row after one message.
        Intent conversation = tap(chats, "Bakyt", "1");
        assertEquals(MessageActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(B, conversation.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber"));
        Intent group = tap(chats, "Team", "1");
        assertEquals(GROUP, group.getStringExtra("group_id"));

        // the group shown is read: its sender is told, and back on the dashboard only B's chat is unread
        open(MessageActivity.class, group);
        assertNotNull(update(c, "seen"));
        // opened.get(0) is the dashboard, the first activity opened here; pausing and resuming it
        // makes it read the unseen count again.
        opened.get(0).pause().resume();
        app.idle();
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.tvUnseenImsCount)).getText().toString());
        // An empty unread text means the group's row no longer shows a count.
        tap(chats, "Team", "");
    }

    @Test
    public void newGroupFromTheMenuReachesBothMembers() throws Exception {
        // the contacts, saved in local form, are learnt as the app's users from their presence
        assertEquals(200, b.publish("available"));
        assertEquals(200, c.publish("available"));
        // isSubscriber is asked with the 996 numbers although the contacts were saved as 0555
        // numbers, so each presence must be matched to the local entries.
        app.await("B and C as the app's users", () -> DataHelper.getInstance(app.context).isSubscriber(B)
                && DataHelper.getInstance(app.context).isSubscriber(C));
        DashboardActivity dashboard = open(DashboardActivity.class, null);
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.menuNewGroup));
        NewGroupActivity newGroup = open(NewGroupActivity.class, shadowOf(dashboard).getNextStartedActivity());
        ListView contacts = (ListView) newGroup.findViewById(R.id.lvContacts);
        // Exactly B and C, the two users who published presence; Daniyar never did.
        app.await("the app's users", () -> contacts.getCount() == 2);

        newGroup.groupNameInput.setText("Team");
        newGroup.findViewById(R.id.btnCreateGroup).performClick();
        // With no member selected, the create button starts no screen.
        assertNull("no member: refused", shadowOf(newGroup).getNextStartedActivity());
        // Positions 0 and 1 select both users; the view is null because only the position and id
        // reach the list's listener.
        contacts.performItemClick(null, 0, 0);
        contacts.performItemClick(null, 1, 1);
        newGroup.findViewById(R.id.btnCreateGroup).performClick();

        MessageActivity conversation = open(MessageActivity.class, shadowOf(newGroup).getNextStartedActivity());
        // currentGroupId is static and is read after the conversation opened, so it holds the id
        // the new group was given.
        String group = MessageFragmentGroup.currentGroupId;
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            assertTrue(update(member, "group-create").getBody().contains("Name: Team"));
        }
        // the switch has taken the group
        app.awaitBroadcast("com.elvalio.itelmobiledialer.messageintent", "com.elvalio.itelmobiledialer.message.group_created", group);

        ((EditText) conversation.findViewById(R.id.etMessage)).setText("hello team");
        conversation.findViewById(R.id.ivSend).performClick();
        app.idle();
        // Both members receive the same MESSAGE, carrying the new group's id in X-GroupID.
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            SipMessage message = member.awaitRequest("MESSAGE");
            assertEquals(group, message.getHeader("X-GroupID"));
            assertEquals("hello team", message.getBody());
        }
    }

    @Test
    public void groupDetailsRenameAddRemoveAndLeaveReachTheMembers() throws Exception {
        announceGroup();
        // as the group menu's "View members" opens it
        GroupDetailsActivity details = open(GroupDetailsActivity.class,
                new Intent(app.context, GroupDetailsActivity.class).putExtra("GROUP_ID", GROUP));

        assertTrue(shadowOf(details).clickMenuItem(R.id.menuRenameGroup));
        // The rename menu opens a dialog with nameInput; the text is set before confirm presses
        // its OK button.
        details.nameInput.setText("Project");
        confirm();
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            assertTrue(update(member, "group-subject").getBody().contains("Name: Project"));
        }
        app.await("the new name", () -> "Project".equals(details.getSupportActionBar().getTitle()));

        // D registers only for this scenario and is closed in the finally block, so a failed
        // assertion does not leave its client open.
        TestSipUser d = app.registeredUser(D, "d-secret");
        try {
            assertTrue(shadowOf(details).clickMenuItem(R.id.menuAddGroupMember));
            ContactPickerInCallProgressingActivity picker =
                    open(ContactPickerInCallProgressingActivity.class, shadowOf(details).getNextStartedActivity());
            ListView contacts = ((ListFragment) picker.getSupportFragmentManager()
                    .findFragmentByTag(ContactSelectionFragment.getFragmentTag())).getListView();
            // One contact is not yet in the group: Daniyar, since B and C are already members.
            app.await("the contacts not in the group", () -> contacts.getCount() == 1);
            contacts.performItemClick(null, 0, 0);
            app.idle();
            // The new member D gets group-add as well as the existing members.
            for (TestSipUser member : new TestSipUser[]{d, b, c}) {
                assertTrue(update(member, "group-add").getBody().contains("Member: " + D));
            }
            app.await("the added member", () -> Arrays.asList(details.members).contains(D));

            ListView members = (ListView) details.findViewById(R.id.lvGroupMembers);
            // C's position is looked up in details.members because the order of the member list is
            // not fixed here.
            members.performItemClick(null, Arrays.asList(details.members).indexOf(C), 0);
            confirm();
            for (TestSipUser member : new TestSipUser[]{c, b, d}) {
                assertTrue(update(member, "group-remove").getBody().contains("Member: " + C));
            }
            app.await("the removed member", () -> !Arrays.asList(details.members).contains(C));

            // Leaving has no confirmation step here; the menu click alone sends it.
            assertTrue(shadowOf(details).clickMenuItem(R.id.menuLeaveGroup));
            app.idle();
            // Only B and D are told of the leave, since C was removed already.
            for (TestSipUser member : new TestSipUser[]{b, d}) {
                assertTrue(update(member, "group-remove").getBody().contains("Member: " + USER));
            }
            assertEquals(0, DataHelper.getInstance(app.context).getGroupMemberState(GROUP));
        } finally {
            d.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A group of the user, B and C, made and announced, as MessageFragmentGroup.createGroup does. */
    private void announceGroup() throws InterruptedException {
        // The members are joined with ';', the same separator as in
        // X-iTelSwitchPlusAdditionalToList.
        DataHelper.getInstance(app.context).createGroup(GROUP, GROUP, "Team", USER + ";" + B + ";" + C, USER, 1, "1", 0);
        app.send("creategroup", GROUP, "Team");
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            assertNotNull(update(member, "group-create"));
        }
    }

    /**
     * setup takes the activity through create, start and resume; idle then runs what those steps
     * posted before the activity is used.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        app.idle();
        return controller.get();
    }

    private static <T extends Fragment> T page(DashboardActivity dashboard, Class<T> type) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the chat shown as name with unread unseen messages; returns the screen the service opens. */
    private Intent tap(ListView chats, String name, String unread) {
        // getView is called with no convertView, so a fresh row is built for each position, even
        // one that is not attached to the list.
        for (int i = 0; i < chats.getCount(); i++) {
            View row = chats.getAdapter().getView(i, null, chats);
            if (name.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                assertEquals(unread, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
                chats.performItemClick(row, i, chats.getItemIdAtPosition(i));
                // getNextStartedActivity consumes the intent it returns, so the polling lambda
                // stores it in this one-element array for the return.
                Intent[] started = new Intent[1];
                // Started intents are read from the application's shadow, where the service's
                // start of the conversation is recorded.
                app.await("the conversation of " + name,
                        () -> (started[0] = shadowOf(app.context).getNextStartedActivity()) != null);
                return started[0];
            }
        }
        throw new AssertionError("no chat " + name);
    }

    /** The positive button of the dialog shown. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** The next UPDATE member receives whose X-Status is status (earlier other ones are passed over). */
    private static SipMessage update(TestSipUser member, String status) throws InterruptedException {
        SipMessage update;
        // The loop body is empty: each UPDATE with another X-Status is discarded, and a null from
        // awaitRequest ends the loop and fails the assertion below.
        while ((update = member.awaitRequest("UPDATE")) != null && !status.equals(update.getHeader("X-Status"))) {
        }
        assertNotNull("no " + status, update);
        return update;
    }
}
