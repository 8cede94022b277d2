/*
 * Lets the user back up the signed-in account's chat database to Google Drive, see the date and
 * size of the last upload, and choose an automatic backup every one, seven or thirty days, or
 * none. onCreate finds the views, draws the screen through refreshBackupUi and starts the Drive
 * connection. A backup tap calls onClickUpdateBackupToDrive, which asks Drive for new contents and
 * leaves the work to driveResultCallback. That callback branches on the shared pendingAction
 * field: 1 searches Drive for the backup and prunes older copies, and 2 copies the database file
 * on a worker thread, removes the previous Drive file, creates the new one and stores its id, date
 * and size in prefs. refreshBackupUi reads those prefs back, and automatic backups are
 * AlarmManager alarms that start the XDatabaseManager service.
 */
package com.elvalio.itelmobiledialer.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Settings screen that uploads the per-account chat database to Google Drive and schedules
 * automatic backups with AlarmManager. The three connection callbacks are registered in
 * connectDrive.
 */
public class ChatBackupSettingsActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code passed to startResolutionForResult in onConnectionFailed; onActivityResult has
     * no case for 1, so that result goes to super.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;

    /**
     * Built once in connectDrive and disconnected in onStop. Only connectDrive reconnects it, so
     * after the screen returns from the background the first backup tap just reconnects.
     */
    GoogleApiClient googleApiClient;
    /**
     * Private "MobileDialer" preferences holding the last backup date and size, the encoded Drive
     * id of the last upload and the auto-backup choice.
     */
    SharedPreferences prefs;
    TextView lastBackupDateView, backupSizeView;
    /**
     * Copies of the last_backup_date and last_backup_size prefs, reloaded on each refreshBackupUi;
     * 0 for both means no upload has stored its metadata.
     */
    long lastBackupDate, lastBackupSize;
    LinearLayout backupNowLayout;
    /**
     * Set only from the returned extra in onActivityResult.
     */
    private DriveId driveId;
    private ProgressDialog progressDialog;
    private PendingIntent backupPendingIntent;
    private TextView autoBackupOptionView;
    private boolean resolvingError = false;

    /**
     * Selects the job driveResultCallback runs: 1 checks for an existing backup, 2 uploads. It is
     * read when the Drive result arrives, not when the request is made, so the value set by the
     * latest request decides for every callback still pending.
     */
    int pendingAction = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; the title then comes from the Toolbar set up below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_chat_backup_settings);

        autoBackupOptionView = (TextView) findViewById(R.id.tvAutoBackUpOption);

        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        lastBackupDateView = (TextView) findViewById(R.id.tv_last_backupdate);
        backupSizeView = (TextView) findViewById(R.id.tv_backup_size);
        backupNowLayout = (LinearLayout) findViewById(R.id.rl_backup_now);
        // One PendingIntent for the XDatabaseManager service, reused by every alarm call.
        // AlarmManager matches alarms by an equal PendingIntent, so setting a new interval
        // replaces the previous alarm and cancel removes it.
        backupPendingIntent = PendingIntent.getService(this, 0, new Intent(this, XDatabaseManager.class), 0);

        // Draws the network banner, last backup info and auto-backup label, and attaches both
        // click listeners.
        refreshBackupUi();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.chats));
        }

        // The connection is started here; onConnected does nothing, so readiness is checked only
        // through isConnected when the backup button is tapped.
        connectDrive();
    }

    /**
     * The client is built once, with this activity as both listeners. Later calls reuse it and
     * only repeat googleApiClient.connect().
     */
    private void connectDrive() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        googleApiClient.connect();
    }

    /**
     * Re-reads all shown state from prefs and the network and re-attaches both click listeners
     * each time, so it can be called after any change to redraw the whole screen.
     */
    final void refreshBackupUi() {
        // Only the banner reflects the network; the backup button stays tappable when offline.
        if (NetworkUtil.isNetworkAvailable(this)) {
            findViewById(R.id.rl_internet_error).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_internet_error).setVisibility(View.VISIBLE);
        }
        backupNowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If googleApiClient.isConnected() is false, no upload starts. connectDrive is called again,
                // and the user has to tap once more.
                if (googleApiClient.isConnected()) {
                    // The view argument is ignored; with pendingAction set to 2 the Drive callback
                    // performs the upload.
                    onClickUpdateBackupToDrive(null);
                    // Disabling the layout blocks a second upload until an end path re-enables it,
                    // and makes the next refresh show the backing-up label.
                    findViewById(R.id.progressbar_backup).setVisibility(View.VISIBLE);
                    backupNowLayout.setEnabled(false);
                } else {
                    connectDrive();
                }
            }
        });
        // Shows the auto_backup_options strings as a list; tapping one saves it and sets or
        // cancels the alarm.
        findViewById(R.id.ll_auto_back_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatBackupSettingsActivity.this);
                builder.setItems(getResources().getStringArray(R.array.auto_backup_options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The tapped index is stored before the switch, so refreshBackupUi shows
                        // the new choice for the cancel entry too, and any index above 3 is only
                        // saved.
                        prefs.edit().putInt("AUTO_BACKUP_SELECTION_POSITION", position).apply();
                        // The first trigger is the current time, so a backup may start right away.
                        // Intervals are milliseconds: daily is 86,400,000, weekly 7 times that
                        // (604,800,000) and monthly 30 times (2,592,000,000); INTERVAL_DAY is a
                        // long, so the product does not overflow. Inexact alarms may be shifted by
                        // the system, and RTC_WAKEUP wakes the device.
                        switch (position) {
                            case 0:
                                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                                        AlarmManager.INTERVAL_DAY, backupPendingIntent);
                                Log.d("BackupGooGleDrive", "Daily Backup set");
                                break;
                            case 1:
                                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                                        AlarmManager.INTERVAL_DAY * 7, backupPendingIntent);
                                Log.d("BackupGooGleDrive", "Weekly Backup set");
                                break;
                            case 2:
                                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                                        AlarmManager.INTERVAL_DAY * 30, backupPendingIntent);
                                Log.d("BackupGooGleDrive", "Monthly Backup set");

                                break;
                            // Index 3 removes the alarm; it is also the default refreshBackupUi
                            // shows when nothing has been chosen.
                            case 3:
                                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(backupPendingIntent);

                        }
                        // Redraw so the option label shows the new choice.
                        refreshBackupUi();
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            }
        });
        // The label follows the enabled state set by the tap handler, so a refresh during an
        // upload keeps the backing-up text.
        if (backupNowLayout.isEnabled())
            ((TextView) findViewById(R.id.tv_backup_now)).setText(R.string.backup_now);
        else
            ((TextView) findViewById(R.id.tv_backup_now)).setText(R.string.backing_up);


        lastBackupDate = prefs.getLong("last_backup_date", 0);
        lastBackupSize = prefs.getLong("last_backup_size", 0);
        // Both zero means no upload has recorded its metadata, so the section is hidden.
        if (lastBackupSize == 0 && lastBackupDate == 0) {
            findViewById(R.id.rl_last_backup).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_last_backup).setVisibility(View.VISIBLE);
            // The stored value is milliseconds since the epoch, printed as day.month.year.
            lastBackupDateView.setText(getString(R.string.last_backup) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(lastBackupDate));
            backupSizeView.setText(getString(R.string.total_size) + " " + getBytesConversion(lastBackupSize));
        }

        // Index into the same options array as the dialog; the default 3 matches the dialog's
        // cancel case.
        int position = prefs.getInt("AUTO_BACKUP_SELECTION_POSITION", 3);
        String str = getResources().getStringArray(R.array.auto_backup_options)[position];
        autoBackupOptionView.setText(str);

    }

    // Formats a byte count as "mb", "kb" or "b" with two decimals.
    private static String getBytesConversion(long bytes) {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        format.applyPattern("0.00");
        // Example: 1,572,864 bytes gives 1.50 mb, 1,536 gives 1.50 kb, and exactly 1,048,576 gives
        // 1.00 mb.
        if (bytes >= 1048576L) {
            return format.format(bytes / 1048576.0) + " mb";
        }
        if (bytes >= 1024L) {
            return format.format(bytes / 1024.0) + " kb";
        }
        // Below 1024 the raw count is printed with no decimals, so 500 gives 500 b and 0 gives 0
        // b.
        return bytes + " b";
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the Drive session whenever the screen leaves the foreground; nothing reconnects it
        // until the backup button is tapped.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onPause();
    }

    /**
     * Nothing is done on connect; the connection state is read only through isConnected in the
     * backup tap handler.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    /**
     * When result.hasResolution() is false, an error dialog is shown and the screen closes. Otherwise the
     * resolution is started with request code 1, which onActivityResult hands to super.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("BackupGooGleDrive", "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode()).show();
            finish();
            return;
        }
        try {
            result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            // If the resolution intent cannot be sent, only a log line is written and no new
            // connection attempt is made.
            Log.e("BackupGooGleDrive", "Exception while starting resolution activity", e);
        }
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection closes the screen instead of waiting for the client to reconnect.
        Log.i("BackupGooGleDrive", "GoogleApiClient connection suspended");
        finish();
    }

    /**
     * Takes a View so a layout can bind it as an onClick handler; code in this class calls it with
     * null.
     */
    public void finishActivity(View v) {
        finish();
    }

    public void OnClickIsBackupAvailable(View view) {
        // Drive is asked for new contents only to route into the shared callback; branch 1 never
        // uses those contents.
        pendingAction = 1;
        Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(driveResultCallback);
    }

    public void onClickUpdateBackupToDrive(View view) {
        // pendingAction 2 makes the callback write the database into the contents returned here;
        // the client must be connected, which the tap handler checks first.
        pendingAction = 2;
        Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(driveResultCallback);
    }

    /**
     * One callback shared by both requests. When the request failed it returns without
     * touching the progress bar or re-enabling backupNowLayout.
     */
    final ResultCallback<DriveApi.DriveContentsResult> driveResultCallback = new ResultCallback<DriveApi.DriveContentsResult>() {

        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            if (!result.getStatus().isSuccess()) {
                return;
            }
            // Branch 1 ignores the returned contents; only the query result matters.
            if (pendingAction == 1) {
                // The title is the account database's file name (UserSession.getDatabaseName). It
                // must stay identical to the names built for the local file and for the upload
                // metadata.
                String backupName = UserSession.getDatabaseName();
                Log.w("BackupGooGleDrive", backupName);
                // Files must match both the MIME type and the exact title, so a file renamed on
                // Drive or stored with another type is neither found nor pruned.
                final Query query = new Query.Builder().addFilter(Filters.and(
                        Filters.eq(SearchableField.MIME_TYPE, "application/x-sqlite3"),
                        Filters.eq(SearchableField.TITLE, backupName))).build();
                Drive.DriveApi.query(googleApiClient, query).setResultCallback(new ResultCallback() {

                    @Override
                    public void onResult(Result result) {
                        MetadataBuffer metadataBuffer = null;
                        boolean isExist = false;
                        DriveApi.MetadataBufferResult mdResultSet = (DriveApi.MetadataBufferResult) result;
                        // A failed query is handled like no backup: the screen closes.
                        if (!mdResultSet.getStatus().isSuccess()) {
                            Log.w("BackupGooGleDrive", "Problem while retrieving results");
                            dismissProgress();
                            Log.w("BackupGooGleDrive", "No backup found");
                            finishActivity(null);

                            return;
                        }

                        try {
                            metadataBuffer = mdResultSet.getMetadataBuffer();
                            if (metadataBuffer != null) {

                                // Only the newest entry is kept; older backups are deleted.
                                // The query sets no order, so the newest is the one with the
                                // latest modified date.
                                int newest = BackupInFirstRunActivity.newestBackup(metadataBuffer);
                                // The loop covers every entry, and an empty buffer leaves isExist
                                // false. Deletes are fired without waiting for their results, so a
                                // failed delete leaves that copy on Drive with no notice.
                                for (int i = 0; i < metadataBuffer.getCount(); i++) {
                                    Metadata md = metadataBuffer.get(i);
                                    // Only the newest entry is inspected, every other is deleted.
                                    if (i == newest) {

                                        if (md == null || !md.isDataValid()) {
                                            isExist = false;
                                        } else {
                                            String buTitle = md.getTitle();
                                            // buDate holds the DriveId's text and is only logged.
                                            String buDate = md.getDriveId().toString();
                                            Log.w("BackupGooGleDrive", "Existing backup: " + buTitle + " " + buDate);
                                            isExist = true;
                                        }
                                    } else {
                                        if (md != null) {
                                            Log.w("BackupGooGleDrive", "Deleting old backup: " + md.getDriveId());
                                            // getFile receives an id decoded from the entry's
                                            // encoded form.
                                            DriveId id = DriveId.decodeFromString(md.getDriveId().encodeToString());
                                            Drive.DriveApi.getFile(googleApiClient, id).delete(googleApiClient);
                                        }
                                    }
                                }
                            }
                            // Finding a backup leaves the screen open; finding none closes it.
                            if (isExist) {
                                dismissProgress();
                                Log.w("BackupGooGleDrive", "Backup found");
                            } else {
                                dismissProgress();
                                Log.w("BackupGooGleDrive", "No backup found");
                                finishActivity(null);
                            }

                        } finally {
                            // Released in finally so the buffer is freed even when a delete call
                            // throws.
                            if (metadataBuffer != null) {
                                metadataBuffer.release();
                            }
                        }

                    }
                });

            } else if (pendingAction == 2) {
                // Captured before the thread starts, so the worker writes to the same contents
                // that the nested createFile call later uploads.
                final DriveContents buContents = result.getDriveContents();
                // File reading runs off the main thread; the not-copied path posts its UI changes
                // back with runOnUiThread.
                Thread updateBackupTask = new Thread() {
                    @Override
                    public void run() {
                        // Rebuilds the same path as getDatabasePath(name): its parent folder plus
                        // the name.
                        String DB_PATH = getDatabasePath(UserSession.getDatabaseName()).getParent() + "/";
                        File currentDB = new File(DB_PATH + UserSession.getDatabaseName());
                        // When the database file is missing or cannot be read, the upload fails
                        // here and the Drive backup is left as it is.
                        boolean copied = false;
                        if (currentDB.exists()) {
                            FileInputStream fileInputStream = null;
                            try {
                                fileInputStream = new FileInputStream(currentDB);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                // Reads in 1 KB chunks; offset stays 0, so each chunk is taken
                                // from the start of buffer. A 2,500 byte file takes reads of 1024,
                                // 1024 and 452 bytes, then read returns -1.
                                byte[] buffer = new byte[1024];
                                int offset = 0;
                                int read;
                                while ((read = fileInputStream.read(buffer)) != -1) {
                                    baos.write(buffer, offset, read);
                                }
                                // The whole database is held in memory and written to the Drive
                                // contents in one call.
                                buffer = baos.toByteArray();
                                baos.close();
                                OutputStream outputStream = buContents.getOutputStream();
                                outputStream.write(buffer);
                                copied = true;

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                        // A missing file or any read failure ends here, undoing the tap handler's
                        // UI state and showing the failure toast.
                        if (!copied) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.progressbar_backup).setVisibility(View.GONE);
                                    backupNowLayout.setEnabled(true);
                                    Toast.makeText(ChatBackupSettingsActivity.this, getString(R.string.chat_history_media_back_up_failed), Toast.LENGTH_SHORT).show();
                                    refreshBackupUi();
                                }
                            });
                            return;
                        }

                        // The id saved after the last successful upload. When it is set, the old
                        // Drive file is removed first, and the new file is created only after that
                        // succeeds. If the removal fails, nothing is uploaded and the id is
                        // cleared, so a file removed on Drive does not stop the next backup.
                        final String backupId = prefs.getString("google_drive_backup_id", "");
                        // decodeFromString turns the text saved with encodeToString back into a
                        // DriveId.
                        if (!TextUtils.isEmpty(backupId)) {

                            Log.d("BackupGooGleDrive", "Deleting existing backup from google drive with devceid: " + backupId);

                            Drive.DriveApi.getFile(googleApiClient, DriveId.decodeFromString(backupId)).delete(googleApiClient).setResultCallback(new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                    // A delete reports a plain Status, cast from the raw Result
                                    // type.
                                    Status status = (Status) result;

                                    if (!status.isSuccess()) {
                                        Log.e("BackupGooGleDrive", "Failed to delete existing db");
                                        // commit writes synchronously, so the id is gone before
                                        // the UI is reset and the next tap uploads without a
                                        // delete.
                                        prefs.edit().remove("google_drive_backup_id").commit();
                                        findViewById(R.id.progressbar_backup).setVisibility(View.GONE);
                                        backupNowLayout.setEnabled(true);
                                        Toast.makeText(ChatBackupSettingsActivity.this, getString(R.string.chat_history_media_back_up_failed), Toast.LENGTH_SHORT).show();
                                        refreshBackupUi();
                                        Log.w("BackupGooGleDrive", "updating backup failed");
                                        return;
                                    }
                                    String fileName = UserSession.getDatabaseName();

                                    // Same title and MIME type as the pendingAction 1 query looks
                                    // for, so this is the file that search finds; it is also
                                    // starred.
                                    MetadataChangeSet originalMetadata = new MetadataChangeSet.Builder().setTitle(fileName).setMimeType("application/x-sqlite3").setStarred(true).build();

                                    Drive.DriveApi.getRootFolder(googleApiClient).createFile(googleApiClient, originalMetadata, buContents).setResultCallback(new ResultCallback() {
                                        @Override
                                        public void onResult(Result result) {
                                            // createFile delivers a DriveFileResult, cast from the
                                            // raw Result type.
                                            DriveFolder.DriveFileResult fileResult = (DriveFolder.DriveFileResult) result;
                                            if (fileResult.getStatus().isSuccess()) {
                                                Log.d("BackupGooGleDrive", "Database backup in google drive successful  DriveId: " + fileResult.getDriveFile().getDriveId());
                                                // The new id is saved before the metadata fetch, so
                                                // the next upload deletes this file even if the
                                                // fetch below fails.
                                                prefs.edit().putString("google_drive_backup_id", fileResult.getDriveFile().getDriveId().encodeToString()).commit();
                                                fileResult.getDriveFile().getMetadata(googleApiClient).setResultCallback(new ResultCallback() {
                                                    @Override
                                                    public void onResult(Result result) {
                                                        DriveResource.MetadataResult metadataResult = (DriveResource.MetadataResult) result;
                                                        Log.d("BackupGooGleDrive", "callback");
                                                        // A failed metadata fetch only writes a log line;
                                                        // the progress bar, the disabled button and the old
                                                        // date and size stay as they were.
                                                        if (!metadataResult.getStatus().isSuccess()) {
                                                            Log.d("BackupGooGleDrive", "Problem while trying to fetch metadata");
                                                        } else {
                                                            Metadata md = metadataResult.getMetadata();
                                                            Log.d("BackupGooGleDrive", prefs.getLong("last_backup_date", 0) + "  " + prefs.getLong("last_backup_size", 0));
                                                            // Date is the Drive modified time in milliseconds
                                                            // and size the Drive file size in bytes, the two
                                                            // values refreshBackupUi shows.
                                                            prefs.edit().putLong("last_backup_date", md.getModifiedDate().getTime()).commit();
                                                            prefs.edit().putLong("last_backup_size", md.getFileSize()).commit();
                                                            Log.d("BackupGooGleDrive", md.getModifiedDate().getTime() + "  " + md.getFileSize());
                                                            Log.d("BackupGooGleDrive", prefs.getLong("last_backup_date", 0) + "  " + prefs.getLong("last_backup_size", 0));
                                                            findViewById(R.id.progressbar_backup).setVisibility(View.GONE);
                                                            AppLog.show(getString(R.string.successful));
                                                            backupNowLayout.setEnabled(true);
                                                            refreshBackupUi();
                                                            Log.w("BackupGooGleDrive", "updating backup successful");
                                                        }
                                                    }
                                                });
                                            } else {
                                                Log.d("BackupGooGleDrive", "Database backup in google drive failed ");
                                                // Hides the progress bar, re-enables the button and
                                                // shows the toast, as every failure path does.
                                                findViewById(R.id.progressbar_backup).setVisibility(View.GONE);
                                                backupNowLayout.setEnabled(true);
                                                Toast.makeText(ChatBackupSettingsActivity.this, getString(R.string.chat_history_media_back_up_failed), Toast.LENGTH_SHORT).show();
                                                refreshBackupUi();
                                                Log.w("BackupGooGleDrive", "updating backup failed");
                                            }
                                        }
                                    });

                                }
                            });



                        } else {

                            // No saved id, as on the first upload or after an id was cleared: the
                            // file is created at once with the same metadata as in the branch
                            // above.
                            String fileName = UserSession.getDatabaseName();

                            MetadataChangeSet originalMetadata = new MetadataChangeSet.Builder().setTitle(fileName).setMimeType("application/x-sqlite3").setStarred(true).build();

                            Drive.DriveApi.getRootFolder(googleApiClient).createFile(googleApiClient, originalMetadata, buContents).setResultCallback(new ResultCallback() {
                                @Override
                                public void onResult(Result result) {
                                    DriveFolder.DriveFileResult fileResult = (DriveFolder.DriveFileResult) result;
                                    if (fileResult.getStatus().isSuccess()) {
                                        Log.d("BackupGooGleDrive", "Database backup in google drive successful  DriveId: " + fileResult.getDriveFile().getDriveId());
                                        // From here the steps match the branch above: save the id,
                                        // fetch metadata, store date and size, redraw.
                                        prefs.edit().putString("google_drive_backup_id", fileResult.getDriveFile().getDriveId().encodeToString()).commit();
                                        fileResult.getDriveFile().getMetadata(googleApiClient).setResultCallback(new ResultCallback() {
                                            @Override
                                            public void onResult(Result result) {
                                                DriveResource.MetadataResult metadataResult = (DriveResource.MetadataResult) result;
                                                Log.d("BackupGooGleDrive", "callback");
                                                if (!metadataResult.getStatus().isSuccess()) {
                                                    Log.d("BackupGooGleDrive", "Problem while trying to fetch metadata");
                                                } else {
                                                    Metadata md = metadataResult.getMetadata();
                                                    Log.d("BackupGooGleDrive", prefs.getLong("last_backup_date", 0) + "  " + prefs.getLong("last_backup_size", 0));
                                                    prefs.edit().putLong("last_backup_date", md.getModifiedDate().getTime()).commit();
                                                    prefs.edit().putLong("last_backup_size", md.getFileSize()).commit();
                                                    Log.d("BackupGooGleDrive", md.getModifiedDate().getTime() + "  " + md.getFileSize());
                                                    Log.d("BackupGooGleDrive", prefs.getLong("last_backup_date", 0) + "  " + prefs.getLong("last_backup_size", 0));
                                                    findViewById(R.id.progressbar_backup).setVisibility(View.GONE);
                                                    AppLog.show(getString(R.string.successful));
                                                    backupNowLayout.setEnabled(true);
                                                    refreshBackupUi();
                                                    Log.w("BackupGooGleDrive", "updating backup successful");
                                                }
                                            }
                                        });
                                    } else {
                                        Log.d("BackupGooGleDrive", "Database backup in google drive failed ");
                                        findViewById(R.id.progressbar_backup).setVisibility(View.GONE);
                                        backupNowLayout.setEnabled(true);
                                        Toast.makeText(ChatBackupSettingsActivity.this, getString(R.string.chat_history_media_back_up_failed), Toast.LENGTH_SHORT).show();
                                        refreshBackupUi();
                                        Log.w("BackupGooGleDrive", "updating backup failed");
                                    }
                                }
                            });

                        }
                    }
                };
                // onResult returns at once; all later work finishes on the worker thread and in
                // Drive callbacks.
                updateBackupTask.start();

            }
        }
    };

    public static byte[] readStream(InputStream input) throws IOException {
        // Reads the stream to its end in 1 KB chunks and returns all bytes; an empty stream gives
        // an empty array. The stream is not closed here, and an IOException from read goes to the
        // caller.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        while (true) {
            int len = input.read(buffer);

            if (len == -1) {
                break;
            }
            output.write(buffer, 0, len);
        }

        return output.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // The extra is read only on RESULT_OK. Its resourceId becomes the id parameter of the
                // link that is opened.
                if (resultCode == RESULT_OK) {
                    // Get the selected file's drive ID.
                    driveId = data.getParcelableExtra("response_drive_id");
                    Log.e("file id", "" + driveId.resourceId);

                    String fileId = driveId.resourceId;

                    String url = "https://drive.google.com/open?id=" + fileId;
                    // ACTION_VIEW hands the link to whichever app handles it, such as a browser.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(viewIntent);

                }
                break;
            default:
                // Every other request code, including the resolution code 1, goes to the base
                // class.
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * The field is cleared only when the dialog was showing; any exception from dismiss is printed
     * and swallowed, so the Drive callbacks that call this carry on.
     */
    final void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // finishActivity only calls finish; super.onBackPressed then runs its own handling.
        finishActivity(null);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The Toolbar up arrow closes the screen; any other item returns false without reaching
        // super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
