/*
 * Runs the backup screens against a Drive folder: GoogleApiClient reads its location from the
 * FOLDER_PROPERTY system property, which setUp points at a temporary folder and tearDown clears.
 * install() repeats the sign-up start-up for USER: session, fresh static helpers, IMS init,
 * profile preferences and database preparation; it returns the DataHelper. setUp uses it to store
 * one message to PEER, so every backup has a row to carry. Drive's answers arrive on the main
 * looper, so waitFor keeps idling it until a condition holds and fails the test on timeout.
 * backUpNow taps the button and waits for it to come back.
 */
package com.elvalio.itelmobiledialer.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.signup.PrepareDialerActivity;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The chat backup settings: "Back up now" puts the account's chat database on Drive, where the
 * next install's first-run screen finds and restores it; the automatic backup chosen there runs
 * when its alarm goes off.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupSettingsActivityTest {

    private static final String USER = "996555000977";
    private static final String PEER = "996555000988";

    /**
     * JUnit deletes the folder after each test, so every test starts with an empty Drive.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application context;
    private File drive;

    @Before
    public void setUp() throws Exception {
        // the local account's Drive, which outlives the app's own files
        drive = temp.newFolder("drive");
        // Set before any screen builds its client, so the client uses this folder.
        System.setProperty(GoogleApiClient.FOLDER_PROPERTY, drive.getPath());
        context = RuntimeEnvironment.getApplication();
        install().createMessageLog(message());
    }

    @After
    public void tearDown() {
        System.clearProperty(GoogleApiClient.FOLDER_PROPERTY);
    }

    @Test
    public void backupMadeNowIsRestoredOnTheNextInstall() {
        final ChatBackupSettingsActivity settings = Robolectric.setupActivity(ChatBackupSettingsActivity.class);
        // The tap is made only once the client is connected.
        waitFor(() -> settings.googleApiClient.isConnected());
        settings.findViewById(R.id.rl_backup_now).performClick();
        // A nonzero last_backup_date marks a finished upload.
        waitFor(() -> settings.prefs.getLong("last_backup_date", 0) != 0);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_last_backup).getVisibility());

        // Next install: nothing of the app's is left; sign-up opens a new, empty database.
        DataHelper.instance.dbHelper.close();
        context.deleteDatabase(UserSession.getDatabaseName());
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals(0, count(install()));

        final BackupInFirstRunActivity firstRun = Robolectric.setupActivity(BackupInFirstRunActivity.class);
        // The holder becomes visible once the first-run screen has found the backup on Drive.
        waitFor(() -> firstRun.backupFoundHolder.getVisibility() == View.VISIBLE);
        // The click handler is called directly; it gets no view.
        firstRun.onClickCopyBackupToAppData(null);
        waitFor(() -> shadowOf(firstRun).peekNextStartedActivity() != null);
        Intent next = shadowOf(firstRun).getNextStartedActivity();
        assertEquals(PrepareDialerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_IS_BACK_UP_RESTORED", false));
        // One message again: the one setUp stored before the backup.
        assertEquals(1, count(DataHelper.instance));
    }

    @Test
    public void failedBackupKeepsTheDriveBackupAndDoesNotStopTheNext() {
        final ChatBackupSettingsActivity settings = Robolectric.setupActivity(ChatBackupSettingsActivity.class);
        waitFor(() -> settings.googleApiClient.isConnected());
        backUpNow(settings);
        // The saved id decodes to a resource id that names the backup's file in the Drive folder;
        // its size is kept to compare after the failed attempt.
        String backupId = settings.prefs.getString("google_drive_backup_id", "");
        File backup = new File(drive, DriveId.decodeFromString(backupId).resourceId);
        long size = backup.length();

        // the account's database file is gone: the backup on Drive stays as it was
        DataHelper.instance.dbHelper.close();
        context.deleteDatabase(UserSession.getDatabaseName());
        // Same size and same id afterwards show the old backup was neither overwritten nor
        // replaced.
        backUpNow(settings);
        assertEquals(size, backup.length());
        assertEquals(backupId, settings.prefs.getString("google_drive_backup_id", ""));

        // the backup removed on Drive: one try fails, the next backs up again
        install();
        // Both the backup file and its .meta companion are removed from the folder.
        assertTrue(backup.delete() && new File(drive, backup.getName() + ".meta").delete());
        backUpNow(settings);
        // backUpNow waits for the button to come back, so the second tap starts only after the
        // first has ended.
        backUpNow(settings);
        String next = settings.prefs.getString("google_drive_backup_id", "");
        assertNotEquals(backupId, next);
        assertTrue(new File(drive, DriveId.decodeFromString(next).resourceId).length() > 0);
    }

    @Test
    public void dailyBackupRunsOnItsAlarm() {
        ChatBackupSettingsActivity settings = Robolectric.setupActivity(ChatBackupSettingsActivity.class);
        settings.findViewById(R.id.ll_auto_back_up).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Firing the alarm sends its pending intent; the service it starts is queued on the
        // application.
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(context).getNextStartedService();
        // The unqualified XDatabaseManager is the class in this package, a service; install()
        // names the xdatabase class in full to keep the two apart.
        assertEquals(XDatabaseManager.class.getName(), started.getComponent().getClassName());

        final XDatabaseManager worker = Robolectric.buildService(XDatabaseManager.class, started).create()
                .startCommand(0, 1).get();
        waitFor(() -> shadowOf(worker).isStoppedBySelf());
        String backupId = settings.prefs.getString("google_drive_backup_id", "");
        // A nonempty id whose file has content shows the alarm-driven run uploaded the database.
        assertNotEquals("", backupId);
        assertTrue(new File(drive, DriveId.decodeFromString(backupId).resourceId).length() > 0);
    }

    /** The account logged in, with its databases opened as sign-up opens them. */
    private DataHelper install() {
        AppContextHolder.context = context;
        UserSession.setUsername(USER);
        UserSession.setPassword("secret");
        DataHelper.instance = null;
        com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager.prepareForOperation(context);
        return DataHelper.getInstance(context);
    }

    private static FileQueueEntry message() {
        FileQueueEntry message = new FileQueueEntry();
        message.number = PEER;
        message.callId = "call-1";
        message.content = "Kept in the backup";
        message.timestamp = 1000L;
        message.deliveryStatus = -1;
        return message;
    }

    private static int count(DataHelper database) {
        // Counts only the conversation with PEER, the one setUp's message is in.
        Cursor cursor = database.getMessages(PEER);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Taps "Back up now" and waits until the upload ends, well or not. */
    private static void backUpNow(final ChatBackupSettingsActivity settings) {
        settings.backupNowLayout.performClick();
        // The enabled state marks the end of the upload, whether it succeeded or failed.
        waitFor(() -> settings.backupNowLayout.isEnabled());
    }

    /** Runs the main looper, where Drive answers, until done holds (10 s at most). */
    private static void waitFor(BooleanSupplier done) {
        // Wall-clock limit: each round idles 10 ms of looper time and sleeps 10 ms, so at most
        // about 500 rounds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the condition or the
                // deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Checked again, so a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }
}
