package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A file message from another user ("sendFILE:{{{name}}}" for the file the server keeps as name)
 * is downloaded by the app when it arrives: into ProfileStorage's folder, with its progress on
 * the progress action and the message row at 200 once the file is written.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFileTest {

    private static final String USER = "996555000444";
    private static final String OTHER = "996555000555";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void receivedFileIsDownloaded() throws Exception {
        app.logIn(USER, "secret");
        app.startRegistered();
        app.server.addUser(OTHER, "other-secret");
        byte[] content = new byte[150000];
        new Random(5).nextBytes(content);
        File photo = new File(app.context.getCacheDir(), "Sunset.jpg");
        Files.write(photo.toPath(), content);
        // the other user's app puts the file on the server, as its upload does
        AtomicReference<String> serverName = new AtomicReference<>();
        new ProfileStorage(app.context).uploadFile(ProfileStorage.fileTransferUrl, OTHER, "other-secret", USER, "",
                photo.getPath(), "", "their-call", "0", (callerId, percentage) -> {
                }, (userNumber, groupId, fileName, encryptedFlag, caption, callerId, ok) -> serverName.set(fileName));
        app.await("the other user's upload", () -> serverName.get() != null);
        List<String> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("CALLER_ID") + " " + intent.getStringExtra("PROGRESS"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.progressintent"));

        try (TestSipUser other = new TestSipUser(OTHER, "other-secret", app.server.getSipPort())) {
            assertEquals(200, other.register());
            assertEquals(200, other.sendMessage(USER, "sendFILE:{{{" + serverName.get() + "}}}"));
        }

        app.await("the file downloaded", () -> row() != null && "200".equals(row().getAsString("deliverystatus")));
        File downloaded = new File(ProfileStorage.getStorageDir(), serverName.get().toLowerCase());
        assertEquals(downloaded.getAbsolutePath(), row().getAsString("filepath"));
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
        assertTrue(progress.contains(row().getAsString("callerid") + " 100%"));
    }

    private ContentValues row() {
        return app.row("messages", "number = ? and messagetype = 1", OTHER);
    }
}
