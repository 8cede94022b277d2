// Stand-in for Google Play services' DriveFile (com.google.android.gms.drive.DriveFile, with
// its DownloadProgressListener), which no registry serves here. internal.bs is the
// implementation.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** A file of the local account's Drive. */
public interface DriveFile extends DriveResource {

    /** Opens the file for reading; listener (may be null) is told how much has been read. */
    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, DriveFile.DownloadProgressListener listener);

    PendingResult<Status> delete(GoogleApiClient client);

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
