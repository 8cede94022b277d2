package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import operatorserver.OperatorServer;

/**
 * A chat file sent with uploadFile comes back byte for byte through downloadFile, via the
 * stand-in operator server on loopback, with both ends reporting success and full progress.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileStorageTest {

    private static final String USER = "996555000111";
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OperatorServer server;

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer(0, 0, 0, temp.newFolder("server"));
        server.addUser(USER, PASSWORD);
        server.start();
        // as DialerService.setServerUrl sets them, with this server's URL
        String url = "http://127.0.0.1:" + server.getHttpPort() + "/app";
        ProfileStorage.profilePictureUrl = url + "/profilePictureHandler.do";
        ProfileStorage.attachmentDownloadUrl = url + "/api/downloadAttachment.jsp";
        ProfileStorage.fileTransferUrl = url + "/UploadDownloadFile.do";
        ProfileStorage.signupCountryUrl = url + "/api/signupPin.jsp?type=country";
        ProfileStorage.countryUrl = url + "/api/country.jsp";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadedFileDownloadsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] content = "a picture, or any file a chat sends".getBytes(StandardCharsets.UTF_8);
        File file = temp.newFile("photo.jpg");
        Files.write(file.toPath(), content);

        final AtomicReference<String> uploadProgress = new AtomicReference<>();
        final AtomicReference<String> serverName = new AtomicReference<>();
        final AtomicReference<Boolean> uploaded = new AtomicReference<>();
        new ProfileStorage(context).uploadFile(ProfileStorage.fileTransferUrl, USER, PASSWORD, "996555000222", "",
                file.getPath(), "caption", "call-1", "0",
                new ProfileStorage.TransferProgressListener() {
                    @Override
                    public void onUploadProgress(String callerId, String percentage) {
                        uploadProgress.set(callerId + " " + percentage);
                    }
                },
                new ProfileStorage.SendStatusListener() {
                    @Override
                    public void onUploadFinished(String userNumber, String groupId, String fileName, String encryptedFlag,
                                                 String caption, String callerId, boolean isUploadSuccessful) {
                        serverName.set(fileName);
                        uploaded.set(isUploadSuccessful);
                    }
                });
        awaitOnMainLooper(uploaded);
        assertTrue(uploaded.get());
        assertEquals("call-1 100%", uploadProgress.get());

        final AtomicReference<String> downloadProgress = new AtomicReference<>();
        final AtomicReference<Boolean> downloaded = new AtomicReference<>();
        File destination = new File(ProfileStorage.getStorageDir(), serverName.get().toLowerCase());
        new ProfileStorage(context).downloadFile(ProfileStorage.fileTransferUrl, USER, PASSWORD, serverName.get(),
                destination, "call-2", false,
                new ProfileStorage.IncomingMessageListener() {
                    @Override
                    public void onDownloadProgress(String callerId, String percentage) {
                        downloadProgress.set(callerId + " " + percentage);
                    }
                },
                new ProfileStorage.TransferFinishListener() {
                    @Override
                    public void onDownloadFinished(String callerId, Boolean done, boolean isGroup) {
                        downloaded.set(done);
                    }
                });
        awaitOnMainLooper(downloaded);
        assertTrue(downloaded.get());
        assertEquals("call-2 100%", downloadProgress.get());
        assertArrayEquals(content, Files.readAllBytes(destination.toPath()));
    }

    /** Runs the main looper, where the answers are posted, until result is set (10 s at most). */
    private static void awaitOnMainLooper(AtomicReference<Boolean> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
