package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager.ContactBlockBroadcasts;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Blocking a number: the screens' block and unblock requests change the user's block list on the
 * operator's server and the app's block table; after each registration a block-list sync fills the
 * table from the server.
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
    public void blockAndUnblockReachTheServerAndTheTable() {
        ContactBlockBroadcasts.sendBlockBroadcast(app.context, NUMBER);
        app.await("the number to be blocked", () -> BlockDatabase.isBlocked(NUMBER));
        assertTrue(app.server.isBlocked(USER, NUMBER));

        ContactBlockBroadcasts.sendUnblockBroadcast(app.context, NUMBER);
        app.await("the number to be unblocked", () -> !BlockDatabase.isBlocked(NUMBER));
        assertFalse(app.server.isBlocked(USER, NUMBER));
    }

    @Test
    public void reinstallGetsTheBlockedNumbersBackAfterRegistration() {
        ContactBlockBroadcasts.sendBlockBroadcast(app.context, NUMBER);
        app.await("the number to be blocked", () -> BlockDatabase.isBlocked(NUMBER));
        // reinstalled: the app's table is empty, the server keeps the list
        app.stopService();
        BlockDatabase.writeDatabase.delete("block", null, null);

        app.startRegistered();
        app.await("the block list from the server", () -> BlockDatabase.isBlocked(NUMBER));
    }
}
