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
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.h;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.c;
import com.google.android.gms.drive.e;
import com.google.android.gms.drive.i;
import com.google.android.gms.drive.k;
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
public class XDatabaseManager extends Service implements d.b, d.c {

    private d driveClient;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.context = getApplicationContext();
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        driveClient = new d.a(this)
                .a((com.google.android.gms.common.api.a) com.google.android.gms.drive.a.f)
                .a(com.google.android.gms.drive.a.c)
                .a((d.b) this)
                .a((d.c) this)
                .b();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (driveClient.d()) {
            backUp();
        } else {
            driveClient.b();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        driveClient.c();
        super.onDestroy();
    }

    /** Connected to Drive: the backup starts. */
    @Override
    public void a(Bundle connectionHint) {
        backUp();
    }

    @Override
    public void a(int cause) {
        Log.i("BackupGooGleDrive", "Automatic backup: connection suspended");
        stopSelf();
    }

    @Override
    public void a(ConnectionResult result) {
        Log.i("BackupGooGleDrive", "Automatic backup: connection failed: " + result);
        stopSelf();
    }

    private void backUp() {
        com.google.android.gms.drive.a.h.a(driveClient).a(new h<b.a>() {
            @Override
            public void a(b.a result) {
                if (!result.b().a()) {
                    stopSelf();
                    return;
                }
                final c contents = result.c();
                // The database file is read off the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        File database = getDatabasePath(UserSession.getDatabaseName());
                        boolean copied = false;
                        if (database.exists()) {
                            try {
                                FileInputStream input = new FileInputStream(database);
                                try {
                                    OutputStream output = contents.c();
                                    output.write(ChatBackupSettingsActivity.readStream(input));
                                    copied = true;
                                } finally {
                                    input.close();
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // A database that is missing or unreadable leaves the Drive backup as it is.
                        if (!copied) {
                            stopSelf();
                            return;
                        }
                        replaceBackup(contents);
                    }
                }.start();
            }
        });
    }

    /** Deletes the stored backup, if any, and then uploads contents as the new one. */
    private void replaceBackup(final c contents) {
        String backupId = prefs.getString("google_drive_backup_id", "");
        if (TextUtils.isEmpty(backupId)) {
            upload(contents);
            return;
        }
        com.google.android.gms.drive.a.h.a(driveClient, DriveId.a(backupId)).b(driveClient).a(new h<Status>() {
            @Override
            public void a(Status status) {
                if (!status.a()) {
                    Log.e("BackupGooGleDrive", "Automatic backup: failed to delete the existing backup");
                    prefs.edit().remove("google_drive_backup_id").commit();
                    stopSelf();
                    return;
                }
                upload(contents);
            }
        });
    }

    private void upload(c contents) {
        k metadata = new k.a().b(UserSession.getDatabaseName()).a("application/x-sqlite3").a().b();
        com.google.android.gms.drive.a.h.b(driveClient).a(driveClient, metadata, contents).a(new h<e.a>() {
            @Override
            public void a(e.a result) {
                if (!result.b().a()) {
                    Log.d("BackupGooGleDrive", "Automatic backup: upload failed");
                    stopSelf();
                    return;
                }
                prefs.edit().putString("google_drive_backup_id", result.a().a().a()).commit();
                result.a().a(driveClient).a(new h<com.google.android.gms.drive.g.a>() {
                    @Override
                    public void a(com.google.android.gms.drive.g.a metadataResult) {
                        if (metadataResult.b().a()) {
                            i md = metadataResult.a();
                            prefs.edit().putLong("last_backup_date", md.b().getTime())
                                    .putLong("last_backup_size", md.d()).commit();
                            Log.w("BackupGooGleDrive", "Automatic backup successful");
                        }
                        stopSelf();
                    }
                });
            }
        });
    }
}
