/*
 * Sends a 200,000-byte random file from the app to a second registered user and follows it through
 * that user's SIP client and the file's row in the messages table. status() finds the row by the
 * peer's number and the file path and returns its deliverystatus. The tests compare that value
 * through String.valueOf, so the stored type does not matter. invites() counts distinct CSeq
 * values among the INVITEs the peer got, so a retransmitted invite does not count as a new
 * transfer.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import operatorserver.SipMessage;

/**
 * A file sent to another user over RTP, as the chat screen asks DialerService for it
 * ("outgoingfile"): the file invite, the peer's answer, the packets, and the message row's
 * status (100 while sending, 200 once sent, 404 when refused).
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;
    private File file;
    private byte[] content;

    @Before
    public void setUp() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
        // large enough (some 200 packets) that the row's 100 can be seen before its 200
        content = new byte[200000];
        // A fixed seed gives the same bytes on every run, so a failure reproduces.
        new Random(1).nextBytes(content);
        file = new File(app.context.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    @After
    public void tearDown() {
        other.close();
    }

    private Object status() {
        return status(file);
    }

    private Object status(File sent) {
        ContentValues row = app.row("messages", "number = ? and filepath = ?", OTHER, sent.getPath());
        return row == null ? null : row.get("deliverystatus");
    }

    /** The file invites the other user has had (a resent one, same CSeq, counts once). */
    private int invites() {
        Set<String> invites = new HashSet<>();
        for (SipMessage request : other.getReceived()) {
            if (request.getMethod().equals("INVITE")) {
                invites.add(request.getHeader("CSeq"));
            }
        }
        return invites.size();
    }

    @Test
    public void fileReachesThePeerWhole() throws Exception {
        app.send("outgoingfile", OTHER, file.getPath(), "");
        other.answer(other.awaitCall());

        // The 100 is awaited before the file is collected, so the row is seen while the transfer
        // is still running.
        app.await("the row to show the sending", () -> "100".equals(String.valueOf(status())));
        byte[] received = other.awaitFile();
        assertNotNull(received);
        assertArrayEquals(content, received);
        app.await("the row to show the file sent", () -> "200".equals(String.valueOf(status())));
    }

    @Test
    public void refusedFileIsMarkedFailed() throws Exception {
        app.send("outgoingfile", OTHER, file.getPath(), "");
        other.reject(other.awaitCall(), 488, "Not Acceptable Here");

        app.await("the row to show the failure", () -> "404".equals(String.valueOf(status())));
    }

    @Test
    public void aTransferThatEndsIsNotInvitedAgain() throws Exception {
        // the app's database busy with another write (held here) as each transfer ends, longer
        // than the queue's one-second wait
        SQLiteDatabase store = DataHelper.getInstance(app.context).writableDatabase;
        app.send("outgoingfile", OTHER, file.getPath(), "");
        TestSipUser.Call call = other.awaitCall();
        store.beginTransaction();
        try {
            other.answer(call);
            assertArrayEquals(content, other.awaitFile());
            // 2.5 seconds outlasts the queue's one-second wait, so the end of the transfer meets
            // the busy database; the single invite counted below shows it was not retried.
            Thread.sleep(2500);
        } finally {
            store.endTransaction();
        }
        app.await("the row to show the file sent", () -> "200".equals(String.valueOf(status())));
        assertEquals(1, invites());

        // a file gone before the peer answers fails
        File gone = new File(app.context.getFilesDir(), "gone.jpg");
        try (FileOutputStream out = new FileOutputStream(gone)) {
            out.write(content);
        }
        app.send("outgoingfile", OTHER, gone.getPath(), "");
        call = other.awaitCall();
        // The file is deleted after the invite but before the answer, so it is missing when the
        // transfer would start reading it.
        gone.delete();
        store.beginTransaction();
        try {
            other.answer(call);
            Thread.sleep(2500);
            // Two distinct CSeqs are the first transfer and this one, with none repeated while the
            // database stays held.
            assertEquals(2, invites());
        } finally {
            store.endTransaction();
        }
    }
}
