package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.nurtelecom.salam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import operatorserver.OperatorServer;

/**
 * The profile screen after sign-up: saving sends the nickname and e-mail to the operator's web
 * API (the server replacement on loopback) and goes on to the backup screen; the Facebook button
 * answers as a cancelled login.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoUpdateActivityTest {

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
        DialerService.serverUrl = url + "/";
        ProfileStorage.profilePictureUrl = url + "/profilePictureHandler.do";

        // as sign-up leaves the session
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername(USER);
        UserSession.setPassword(PASSWORD);
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void saveSendsNicknameAndEmailThenOpensBackup() throws Exception {
        ProfileInfoUpdateActivity activity = Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup().get();
        activity.nameInput.setText("Aibek");
        activity.emailInput.setText("aibek@example.com");

        activity.findViewById(R.id.bConfirm).performClick();

        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            // the screen waits 100 ms before its profile update
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(BackupInFirstRunActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        final AtomicReference<ProfileStorage.ProfileResult> stored = new AtomicReference<>();
        new ProfileStorage(activity).fetchProfile(ProfileStorage.profilePictureUrl, USER, PASSWORD,
                new ProfileStorage.ProfileCallback() {
                    @Override
                    public void onProfileResult(ProfileStorage.ProfileResult result) {
                        stored.set(result);
                    }
                });
        deadline = System.currentTimeMillis() + 10000;
        while (stored.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Aibek", stored.get().nickname);
        assertEquals("aibek@example.com", stored.get().email);
    }
}
