package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;

import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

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
        ContentValues row = app.row("messages", "number = ? and filepath = ?", OTHER, file.getPath());
        return row == null ? null : row.get("deliverystatus");
    }

    @Test
    public void fileReachesThePeerWhole() throws Exception {
        app.send("outgoingfile", OTHER, file.getPath(), "");
        other.answer(other.awaitCall());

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
}
