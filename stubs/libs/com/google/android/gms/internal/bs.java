// Stand-in for Google Play services' DriveFile implementation (called by its shrunk name "bs"),
// which no registry serves here: a file of the local Drive (see LocalDrive).
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import java.io.File;
import java.util.Map;

/** A file of the local Drive, by its id. */
public final class bs implements DriveFile {

    private final DriveId id;

    public bs(DriveId id) {
        this.id = id;
    }

    @Override
    public DriveId getDriveId() {
        return id;
    }

    @Override
    public PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> {
            Map<String, Object> fields = LocalDrive.readFields(folder, id.resourceId);
            return fields == null ? new DriveResource.MetadataResult(LocalDrive.RESOURCE_NOT_AVAILABLE, null) : new DriveResource.MetadataResult(LocalDrive.OK, new Metadata(id, fields, null));
        });
    }

    /** The file's bytes for reading; listener, if any, is told on the main thread. */
    @Override
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, final DriveFile.DownloadProgressListener listener) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> {
            if (LocalDrive.readFields(folder, id.resourceId) == null) {
                return new DriveApi.DriveContentsResult(LocalDrive.RESOURCE_NOT_AVAILABLE, null);
            }
            final File data = LocalDrive.dataFile(folder, id.resourceId);
            if (listener != null) {
                // The file is already on the device, so the listener is told once, with the
                // downloaded bytes equal to the total.
                new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(data.length(), data.length()));
            }
            return new DriveApi.DriveContentsResult(LocalDrive.OK, new DriveContents(data, false));
        });
    }

    @Override
    public PendingResult<Status> delete(GoogleApiClient client) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> LocalDrive.delete(folder, id.resourceId) ? LocalDrive.OK : LocalDrive.RESOURCE_NOT_AVAILABLE);
    }
}
