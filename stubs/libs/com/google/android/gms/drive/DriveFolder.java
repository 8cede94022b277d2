// Stand-in for Google Play services' DriveFolder (com.google.android.gms.drive.DriveFolder,
// with its DriveFileResult), which no registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** A folder of the local account's Drive. */
public interface DriveFolder {

    /** A new file with the metadata of changes and the bytes of contents. */
    PendingResult<DriveFolder.DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes, DriveContents contents);

    final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        public DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }
}
