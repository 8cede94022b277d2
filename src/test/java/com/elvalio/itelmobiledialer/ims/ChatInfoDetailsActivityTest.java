/*
 * Opens ChatInfoDetailsActivity for one number after writing messages straight into the database
 * with createMessageLog, then drives its clear-chat, media-count and block controls. store fills a
 * FileQueueEntry with a delivery status of 200 unless one is given. The block test needs the
 * service running so the label's clicks reach the server, and it waits for the stored block
 * between the two clicks.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A chat's info screen: clear chat, confirmed, removes the chat's messages and leaves the other
 * chats alone; block and unblock change the user's block list on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoDetailsActivityTest {

    private static final String OTHER = "996555000555";
    private static final String THIRD = "996555000666";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void clearChatRemovesTheChatsMessages() {
        app.logIn("996555000444", "secret");
        // Two messages (one of them a file) for OTHER's chat and one for THIRD, so the clear can
        // be seen to stay within one number.
        store(OTHER, "Hello");
        store(OTHER, "sendFILE:{{{3-beach.jpg}}}");
        store(THIRD, "Hi there");

        ChatInfoDetailsActivity info = open();
        info.findViewById(R.id.clearChatLabel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();

        // only the chat's placeholder row, which keeps it in the chat list, is left
        assertNull(app.row("messages", "number = ? and mime_type <> 'Dummy'", OTHER));
        assertNotNull(app.row("messages", "number = ?", THIRD));
        // The media count comes back as a string and drops to "0" once the file message is gone.
        assertEquals("0", DataHelper.getInstance(app.context).getMediaCount(OTHER));
    }

    @Test
    public void mediaCountLeavesOutFilesThatFailed() {
        app.logIn("996555000444", "secret");
        store(OTHER, "sendFILE:{{{3-beach.jpg}}}");
        // Status 404 marks the second file as failed; only the first is counted, so the screen
        // shows "1".
        store(OTHER, "sendFILE:{{{4-hills.jpg}}}", 404);

        assertEquals("1", ((TextView) open().findViewById(R.id.tv_media_size)).getText().toString());
    }

    @Test
    public void blockAndUnblockReachTheServer() {
        app.logIn("996555000444", "secret");
        app.startService();
        TextView block = open().findViewById(R.id.blockLabel);

        block.performClick();
        app.await("the block on the server", () -> app.server.isBlocked("996555000444", OTHER));
        assertEquals(app.context.getString(R.string.unblock_this_contact), block.getText().toString());
        // Waiting for the stored block before the second click means that click sees the blocked
        // state and unblocks.
        app.await("the block stored", () -> BlockDatabase.isBlocked(OTHER));
        block.performClick();
        app.await("the unblock on the server", () -> !app.server.isBlocked("996555000444", OTHER));
        assertEquals(app.context.getString(R.string.block_this_contact), block.getText().toString());
    }

    private ChatInfoDetailsActivity open() {
        // The number whose chat the screen shows and the display name it receives.
        return Robolectric.buildActivity(ChatInfoDetailsActivity.class, new Intent(app.context, ChatInfoDetailsActivity.class)
                .putExtra("KEY_NUMBER", OTHER).putExtra("username", "Bakyt")).setup().get();
    }

    private void store(String number, String text) {
        store(number, text, 200);
    }

    private void store(String number, String text, int status) {
        FileQueueEntry entry = new FileQueueEntry();
        entry.number = number;
        entry.content = text;
        // The id is the number with the text's hash appended, so each pair of number and text gets
        // one id; storing the same text twice for a number would give two rows the same id.
        entry.callId = number + text.hashCode();
        entry.timestamp = System.currentTimeMillis();
        entry.messageType = 1;
        // The cast to short keeps 200 and 404 unchanged, both well inside short's range.
        entry.deliveryStatus = (short) status;
        DataHelper.getInstance(app.context).createMessageLog(entry);
    }
}
