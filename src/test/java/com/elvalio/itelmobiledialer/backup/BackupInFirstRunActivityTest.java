package com.elvalio.itelmobiledialer.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.signup.PrepareDialerActivity;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.d;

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
import java.util.concurrent.Callable;

/**
 * A chat database backed up to the Drive stand-in (BackupResultCallback's upload) by one install
 * is found by the first-run backup screen of the next install of the same account, and restoring
 * it replaces the new, empty database, which is then read again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupInFirstRunActivityTest {

    private static final String USER = "996555000111";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        // the local account's Drive, which outlives the app's own files
        System.setProperty(d.FOLDER_PROPERTY, temp.newFolder("drive").getPath());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty(d.FOLDER_PROPERTY);
    }

    @Test
    public void backupOfOneInstallIsRestoredOnTheNext() throws Exception {
        // First install: the account has a chat, and its database goes to Drive.
        DataHelper firstDatabase = install();
        FileQueueEntry message = new FileQueueEntry();
        message.number = "996555000222";
        message.callId = "call-1";
        message.contactName = "Kept in the backup";
        message.timestamp = 1000L;
        message.maxRetries = -1;
        firstDatabase.createMessageLog(message);

        final BackupInFirstRunActivity uploader = Robolectric.buildActivity(BackupInFirstRunActivity.class).create().get();
        uploader.driveClient = connectedClient();
        uploader.onClickUpdateBackupToDrive(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !uploader.prefs.getString("google_drive_backup_id", "").isEmpty();
            }
        });

        // Next install: nothing of the app's is left; sign-up opens a new, empty database.
        DataHelper.instance.dbHelper.close();
        context.deleteDatabase(UserSession.getDatabaseName());
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().clear().commit();
        DataHelper secondDatabase = install();
        assertEquals(0, count(secondDatabase));

        final BackupInFirstRunActivity screen = Robolectric.buildActivity(BackupInFirstRunActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.backupFoundHolder.getVisibility() == View.VISIBLE;
            }
        });
        screen.onClickCopyBackupToAppData(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrepareDialerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_IS_BACK_UP_RESTORED", false));
        assertEquals(1, count(DataHelper.instance));
    }

    /** The account logged in on a new install, with its databases opened as sign-up opens them. */
    private DataHelper install() {
        AppContextHolder.context = context;
        UserSession.setUsername(USER);
        UserSession.setPassword("secret");
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        return DataHelper.getInstance(context);
    }

    private static int count(DataHelper database) {
        Cursor cursor = database.getMessages("996555000222");
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** A client connected to the local account's Drive. */
    private d connectedClient() throws Exception {
        final d client = new d.a(context)
                .a((com.google.android.gms.common.api.a) com.google.android.gms.drive.a.f)
                .a(com.google.android.gms.drive.a.c)
                .a(new d.b() {
                    @Override
                    public void a(Bundle connectionHint) {
                    }

                    @Override
                    public void a(int cause) {
                    }
                })
                .a(new d.c() {
                    @Override
                    public void a(ConnectionResult result) {
                    }
                })
                .b();
        client.b();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.d();
            }
        });
        return client;
    }

    /** Runs the main looper, where Drive answers and the restore's end arrive, until done (10 s at most). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
