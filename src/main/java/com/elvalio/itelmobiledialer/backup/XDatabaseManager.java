/*
 * onCreate builds one Drive client and the prefs handle, which every later step shares.
 * onStartCommand either backs up at once, if the client is already connected, or connects and lets
 * onConnected start the backup. The backup is a chain of Drive callbacks: new contents, then a
 * background copy of the database file, then replaceBackup (which deletes the old file if there is
 * one), then upload, then a metadata lookup. Each failure ends the chain, as does the last step,
 * and every path ends in stopSelf.
 */
package com.elvalio.itelmobiledialer.backup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The automatic chat backup, started by the alarm ChatBackupSettingsActivity sets for the daily,
 * weekly or monthly choice. Each start uploads the account's chat database to Drive as "Back up
 * now" does: the backup whose id is stored is deleted first (nothing is uploaded when that fails,
 * and the id is cleared), the new file gets the database's name and the SQLite MIME type, and its
 * id, date and size are stored in the prefs the settings screen shows. The service stops when the
 * upload has ended.
 */
public class XDatabaseManager extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once in onCreate and disconnected in onDestroy; its connection callbacks come to this
     * service.
     */
    private GoogleApiClient driveClient;
    /**
     * The "MobileDialer" prefs, which hold google_drive_backup_id, last_backup_date and
     * last_backup_size.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills the shared AppContextHolder, as the service may be the first part of the app to
        // run after the alarm fires.
        AppContextHolder.context = getApplicationContext();
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // SCOPE_FILE grants access only to files this app created, which covers the backup it
        // deletes and replaces.
        driveClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while already connected backs up at once; otherwise the backup waits for
        // onConnected.
        if (driveClient.isConnected()) {
            backUp();
        } else {
            driveClient.connect();
        }
        // If the process is killed, the service is not restarted; this run's backup is dropped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the client when the service stops, whichever path called stopSelf.
        driveClient.disconnect();
        super.onDestroy();
    }

    /** Connected to Drive: the backup starts. */
    @Override
    public void onConnected(Bundle connectionHint) {
        backUp();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("BackupGooGleDrive", "Automatic backup: connection suspended");
        // This run ends with no upload.
        stopSelf();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("BackupGooGleDrive", "Automatic backup: connection failed: " + result);
        // Also ends this run with no upload; the result is only logged.
        stopSelf();
    }

    private void backUp() {
        // The first step: an empty contents object for the copy to be written into.
        Drive.DriveApi.newDriveContents(driveClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                // Without contents there is nothing to write into, so the run ends.
                if (!result.getStatus().isSuccess()) {
                    stopSelf();
                    return;
                }
                final DriveContents contents = result.getDriveContents();
                // The database file is read off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        // The same name later becomes the Drive file's title.
                        File database = getDatabasePath(UserSession.getDatabaseName());
                        boolean copied = false;
                        // A missing database skips the copy and leaves copied false.
                        if (database.exists()) {
                            try {
                                FileInputStream input = new FileInputStream(database);
                                try {
                                    OutputStream output = contents.getOutputStream();
                                    // The whole file is read into memory through readStream and
                                    // written in one call.
                                    output.write(ChatBackupSettingsActivity.readStream(input));
                                    copied = true;
                                } finally {
                                    // The input is closed even when the write throws.
                                    input.close();
                                }
                            } catch (IOException ex) {
                                // A read or write failure leaves copied false, so the run stops
                                // below.
                                ex.printStackTrace();
                            }
                        }
                        // A database that is missing or unreadable leaves the Drive backup as it is.
                        if (!copied) {
                            stopSelf();
                            return;
                        }
                        // Runs on this background thread; the Drive calls that follow answer
                        // through callbacks.
                        replaceBackup(contents);
                    }
                }.start();
            }
        });
    }

    /** Deletes the stored backup, if any, and then uploads contents as the new one. */
    private void replaceBackup(final DriveContents contents) {
        // Empty when no backup is stored yet, or after a failed delete has cleared the id.
        String backupId = prefs.getString("google_drive_backup_id", "");
        if (TextUtils.isEmpty(backupId)) {
            // No stored backup, so nothing to delete: the upload goes ahead at once.
            upload(contents);
            return;
        }
        // Decodes the stored id and deletes that file. The delete's result decides whether the
        // upload happens.
        Drive.DriveApi.getFile(driveClient, DriveId.decodeFromString(backupId)).delete(driveClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (!status.isSuccess()) {
                    Log.e("BackupGooGleDrive", "Automatic backup: failed to delete the existing backup");
                    // Clearing the id means the next run finds it empty and uploads without trying
                    // this delete again. commit writes synchronously before the service stops.
                    prefs.edit().remove("google_drive_backup_id").commit();
                    stopSelf();
                    return;
                }
                // Reached only after the old file is gone, so a successful run leaves a single
                // backup.
                upload(contents);
            }
        });
    }

    private void upload(DriveContents contents) {
        // The title is the database's name, the MIME type marks it as SQLite, and the file is
        // starred.
        MetadataChangeSet metadata = new MetadataChangeSet.Builder().setTitle(UserSession.getDatabaseName()).setMimeType("application/x-sqlite3").setStarred(true).build();
        // The new file is created in the Drive root folder.
        Drive.DriveApi.getRootFolder(driveClient).createFile(driveClient, metadata, contents).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
            @Override
            public void onResult(DriveFolder.DriveFileResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.d("BackupGooGleDrive", "Automatic backup: upload failed");
                    stopSelf();
                    return;
                }
                // Stored straight after creation, before the metadata lookup, so the next run
                // deletes this file even if the lookup below fails.
                prefs.edit().putString("google_drive_backup_id", result.getDriveFile().getDriveId().encodeToString()).commit();
                // A second round trip fetches the modified date and size that the settings screen
                // shows.
                result.getDriveFile().getMetadata(driveClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                    @Override
                    public void onResult(DriveResource.MetadataResult metadataResult) {
                        if (metadataResult.getStatus().isSuccess()) {
                            Metadata md = metadataResult.getMetadata();
                            // The date is stored as epoch milliseconds.
                            prefs.edit().putLong("last_backup_date", md.getModifiedDate().getTime())
                                    .putLong("last_backup_size", md.getFileSize()).commit();
                            Log.w("BackupGooGleDrive", "Automatic backup successful");
                        }
                        // Stops whether or not the metadata was read; the upload itself is already
                        // done.
                        stopSelf();
                    }
                });
            }
        });
    }
}
