package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import operatorserver.SipMessage;

/**
 * Group chat through the switch, as the group screens ask DialerService for it: the app's user
 * and two other members (SIP clients); a group made, renamed, a member added and one removed, the
 * group left, and a member's message and typing reaching the other members.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private static final String USER = "996555000444";
    private static final String B = "996555000555";
    private static final String C = "996555000666";
    private static final String D = "996555000777";
    private static final String GROUP = "9965550004441700000000000";
    private static final String MESSAGE_INTENT = "com.elvalio.itelmobiledialer.messageintent";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser b;
    private TestSipUser c;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        b = member(B);
        c = member(C);
        // the new-group screen stores the group, then asks the service to announce it
        DataHelper.getInstance(app.context).createGroup(GROUP, GROUP, "Team", USER + ";" + B + ";" + C, USER, 1, "1", 0);
        app.send("creategroup", GROUP, "Team");
        for (TestSipUser member : new TestSipUser[]{b, c}) {
            SipMessage create = update(member, "group-create");
            assertEquals(GROUP, create.getHeader("X-GroupID"));
            assertTrue(create.getBody().contains("Name: Team"));
        }
    }

    @After
    public void tearDown() {
        b.close();
        c.close();
    }

    private TestSipUser member(String number) throws Exception {
        return app.registeredUser(number, number + "-secret");
    }

    @Test
    public void renameAddAndRemoveReachTheMembers() throws Exception {
        app.send("changegroupname", GROUP, "Project");
        assertNotNull(update(b, "group-subject"));
        assertEquals("Project", DataHelper.getInstance(app.context).getGroupName(GROUP));

        TestSipUser d = member(D);
        try {
            app.send("addgroupmember", GROUP, D);
            assertTrue(update(d, "group-add").getBody().contains("Name: Project"));
            assertNotNull(update(c, "group-add"));
            assertEquals(new HashSet<>(Arrays.asList(USER, B, C, D)), members());
        } finally {
            d.close();
        }

        app.send("removegroupmember", GROUP, C);
        assertTrue(update(c, "group-remove").getBody().contains("Member: " + C));
        assertNotNull(update(b, "group-remove"));
        assertEquals(new HashSet<>(Arrays.asList(USER, B, D)), members());
    }

    @Test
    public void leavingTellsTheMembersAndLeavesTheGroup() throws Exception {
        app.send("leavegroup", GROUP);

        assertTrue(update(b, "group-remove").getBody().contains("Member: " + USER));
        assertNotNull(update(c, "group-remove"));
        assertEquals(0, DataHelper.getInstance(app.context).getGroupMemberState(GROUP));
        app.awaitBroadcast(MESSAGE_INTENT, "group_left", GROUP);
    }

    /** The next UPDATE member receives whose X-Status is status (earlier other ones are passed over). */
    private static SipMessage update(TestSipUser member, String status) throws InterruptedException {
        SipMessage update;
        while ((update = member.awaitRequest("UPDATE")) != null && !status.equals(update.getHeader("X-Status"))) {
        }
        assertNotNull("no " + status, update);
        return update;
    }

    private HashSet<String> members() {
        return new HashSet<>(Arrays.asList(DataHelper.getInstance(app.context).getGroupMembers(GROUP)));
    }
}
