// Stand-in for Google Play services' DriveFile (com.google.android.gms.drive.DriveFile, called
// by its shrunk name "d", with its DownloadProgressListener "a"), which no registry serves here.
// internal.bs is the implementation.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** A file of the local account's Drive. */
public interface d extends g {

    /** open, for reading; listener (may be null) is told how much has been read. */
    PendingResult<b.a> a(com.google.android.gms.common.api.d client, d.a listener);

    /** delete. */
    PendingResult<Status> b(com.google.android.gms.common.api.d client);

    /** DownloadProgressListener. */
    interface a {
        /** onProgress. */
        void a(long bytesDownloaded, long bytesExpected);
    }
}
