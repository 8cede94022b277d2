/*
 * Drives the share screen end to end on Robolectric. Each test builds an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent; shareToOther opens the screen with it, taps the one recent chat and
 * confirms the dialog; the test then checks what the TestSipUser received. setUp seeds that recent
 * chat with one incoming message row for OTHER, which is why the list is awaited to hold exactly
 * one row, and tearDown closes the other user. Text arrives as a SIP MESSAGE, while each file
 * arrives through a call the other user must answer before awaitFile returns its bytes.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.MediaGalleryActivityTest.OTHER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.service.DialerService;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import operatorserver.SipMessage;

/**
 * Text, a picture (a file path) and a document (a content URI, copied first) shared from another
 * app (ACTION_SEND) into a recent chat picked on the share screen: after the confirmation they
 * reach the other user as 1:1 messages, though the number is not among the phone's contacts. The
 * screen starts DialerService, which a share into a closed app needs.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDataFromExternalAppActivityTest {

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    /**
     * The far end started in setUp and closed in tearDown, so each test gets its own.
     */
    private TestSipUser other;

    @Before
    public void setUp() throws Exception {
        other = MediaGalleryActivityTest.startWithOther(app);
        // a chat with the other user, whose number is not in the phone's contacts
        FileQueueEntry entry = new FileQueueEntry();
        entry.number = OTHER;
        entry.content = "Hello";
        entry.callId = "their-hello";
        entry.timestamp = System.currentTimeMillis();
        // The type and status are stored as given; the row only has to make this chat appear among
        // the recent ones.
        entry.messageType = 1;
        entry.deliveryStatus = 200;
        DataHelper.getInstance(app.context).createMessageLog(entry);
    }

    @After
    public void tearDown() {
        other.close();
    }

    @Test
    public void sharedTextReachesTheChosenChat() throws Exception {
        // Drops services started during setUp, so getNextStartedService below can only return one
        // the share screen started.
        shadowOf(app.context).clearStartedServices();
        shareToOther(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));

        assertEquals(DialerService.class.getName(), shadowOf(app.context).getNextStartedService().getComponent().getClassName());
        // The send is asynchronous, so the test first waits until the other user holds a message
        // and only then reads the SIP request.
        app.await("the message at the other user", () -> !MediaGalleryActivityTest.messages(other).isEmpty());
        SipMessage message = other.awaitRequest("MESSAGE");
        assertEquals("Look at this", message.getBody());
        // Without an X-GroupID header the text went out as a 1:1 message, not into a group.
        assertNull(message.getHeader("X-GroupID"));
    }

    @Test
    public void sharedPictureReachesTheChosenChat() throws Exception {
        // The bytes are later compared whole with what the other user receives, so any truncation
        // or re-encoding of the picture fails the test.
        byte[] picture = MediaGalleryActivityTest.randomBytes(6, 50000);
        // The picture sits on external storage and is shared as a file URI, not through a content
        // provider.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/view.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), picture);

        shareToOther(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));

        // A file is sent through a call; only once the other user answers does awaitFile yield its
        // bytes.
        other.answer(other.awaitCall());
        assertArrayEquals(picture, other.awaitFile());
    }

    @Test
    public void sharedDocumentStreamIsCopiedAndReachesTheChosenChat() throws Exception {
        byte[] document = MediaGalleryActivityTest.randomBytes(7, 20000);
        // OtherApp.openFile reads from getContext().getCacheDir(), the same test application's
        // cache directory, so this file is what the content URI resolves to.
        Files.write(new File(app.context.getCacheDir(), "report.pdf").toPath(), document);
        Robolectric.setupContentProvider(OtherApp.class, "other.app");

        shareToOther(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app/report.pdf")));

        other.answer(other.awaitCall());
        assertArrayEquals(document, other.awaitFile());
    }

    @Test
    public void sharedDocumentStreamsAreCopiedAndReachTheChosenChat() throws Exception {
        byte[] first = MediaGalleryActivityTest.randomBytes(8, 20000);
        byte[] second = MediaGalleryActivityTest.randomBytes(9, 30000);
        Files.write(new File(app.context.getCacheDir(), "first.pdf").toPath(), first);
        Files.write(new File(app.context.getCacheDir(), "second.pdf").toPath(), second);
        Robolectric.setupContentProvider(OtherApp.class, "other.app");
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.parse("content://other.app/first.pdf"));
        streams.add(Uri.parse("content://other.app/second.pdf"));

        shareToOther(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

        // Each document comes in its own call, in list order: first, then second.
        other.answer(other.awaitCall());
        assertArrayEquals(first, other.awaitFile());
        other.answer(other.awaitCall());
        assertArrayEquals(second, other.awaitFile());
    }

    /** Opens the share screen with what the other app sends, picks the chat and confirms. */
    private void shareToOther(Intent share) {
        // setClass keeps the share intent's action, type and extras while aiming it at the screen.
        ShareDataFromExternalAppActivity screen = Robolectric.buildActivity(ShareDataFromExternalAppActivity.class,
                share.setClass(app.context, ShareDataFromExternalAppActivity.class)).setup().get();
        ListView recent = screen.findViewById(R.id.recent_chat_list);
        // The recent chats load asynchronously; the single row expected is the chat seeded in
        // setUp.
        app.await("the recent chats", () -> recent.getAdapter().getCount() == 1);
        // getView builds a fresh row for position 0; clicking its parent view selects that chat,
        // as a tap on the list does.
        recent.getAdapter().getView(0, null, recent).findViewById(R.id.parent).performClick();
        // The fab only opens a confirmation dialog; nothing is sent until its positive button is
        // clicked.
        screen.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work queued by the confirmation; a finishing screen shows the share
        // completed on the screen's side.
        app.idle();
        assertTrue(screen.isFinishing());
    }

    /** Another app's provider, sharing its cache files as PDF documents by content URI. */
    public static final class OtherApp extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports application/pdf, matching the type the share intents carry.
            return "application/pdf";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is returned, so any query the screen makes for name or size gets nothing
            // from this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
