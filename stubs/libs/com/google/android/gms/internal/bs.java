// Stand-in for Google Play services' DriveFile implementation (called by its shrunk name "bs"),
// which no registry serves here: a file of the local Drive (see LocalDrive).
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.c;
import com.google.android.gms.drive.d;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.i;

import java.io.File;
import java.util.Map;

/** A file of the local Drive, by its id. */
public final class bs implements d {

    private final DriveId id;

    public bs(DriveId id) {
        this.id = id;
    }

    @Override
    public DriveId a() {
        return id;
    }

    @Override
    public PendingResult<g.a> a(com.google.android.gms.common.api.d client) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> {
            Map<String, Object> fields = LocalDrive.readFields(folder, id.b);
            return fields == null ? new g.a(LocalDrive.RESOURCE_NOT_AVAILABLE, null) : new g.a(LocalDrive.OK, new i(id, fields, null));
        });
    }

    /** open: the file's bytes for reading; listener, if any, is told on the main thread. */
    @Override
    public PendingResult<b.a> a(com.google.android.gms.common.api.d client, final d.a listener) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> {
            if (LocalDrive.readFields(folder, id.b) == null) {
                return new b.a(LocalDrive.RESOURCE_NOT_AVAILABLE, null);
            }
            final File data = LocalDrive.dataFile(folder, id.b);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.a(data.length(), data.length()));
            }
            return new b.a(LocalDrive.OK, new c(data, false));
        });
    }

    /** delete. */
    @Override
    public PendingResult<Status> b(com.google.android.gms.common.api.d client) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> LocalDrive.delete(folder, id.b) ? LocalDrive.OK : LocalDrive.RESOURCE_NOT_AVAILABLE);
    }
}
