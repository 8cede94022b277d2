/*
 * Checks that a block list outlives a reinstall. A number blocked through the block broadcast ends
 * up in both the app's block table and the server's list. After the table is wiped and the service
 * registers again, the sync has to refill it. The second case puts seventy entries on the server
 * directly and drops one packet, so numbers from both ends of the range show up only once that
 * packet arrives.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager.ContactBlockBroadcasts;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After each registration a block-list sync fills the app's block table from the user's block
 * list on the operator's server (the screens' block and unblock requests are their own tests').
 */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    private static final String USER = "996555000888";
    private static final String NUMBER = "996700000001";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Before
    public void setUp() {
        app.logIn(USER, "secret");
        app.startService();
    }

    @Test
    public void reinstallGetsTheBlockedNumbersBackAfterRegistration() {
        ContactBlockBroadcasts.sendBlockBroadcast(app.context, NUMBER);
        app.await("the number to be blocked", () -> BlockDatabase.isBlocked(NUMBER));
        // reinstalled: the app's table is empty, the server keeps the list
        app.stopService();
        // Passing null as the where clause deletes every row, so the table looks like a fresh
        // install's while the server still holds the number.
        BlockDatabase.writeDatabase.delete("block", null, null);

        app.startRegistered();
        app.await("the block list from the server", () -> BlockDatabase.isBlocked(NUMBER));
    }

    @Test
    public void aPacketLostOnTheWayIsAskedForAlone() {
        // seventy numbers go in two packets; the first is lost whenever the whole list is sent
        for (int i = 100; i < 170; i++) {
            app.server.block(USER, "996700000" + i);
        }
        app.server.losePacket(40, 1);
        app.stopService();

        app.startRegistered();
        // The first and last numbers of the loop (100 and 169) are both required, so one packet
        // arriving alone does not pass.
        app.await("both packets of the block list", () -> BlockDatabase.isBlocked("996700000100")
                && BlockDatabase.isBlocked("996700000169"));
    }
}
