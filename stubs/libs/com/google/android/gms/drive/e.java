// Stand-in for Google Play services' DriveFolder (com.google.android.gms.drive.DriveFolder,
// called by its shrunk name "e", with its DriveFileResult "a"), which no registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

/** A folder of the local account's Drive. */
public interface e {

    /** createFile: a new file with the metadata of changes and the bytes of contents. */
    PendingResult<e.a> a(com.google.android.gms.common.api.d client, k changes, c contents);

    /** DriveFileResult. */
    final class a implements g {
        private final Status status;
        private final d file;

        public a(Status status, d file) {
            this.status = status;
            this.file = file;
        }

        /** getStatus. */
        public Status b() {
            return status;
        }

        /** getDriveFile. */
        public d a() {
            return file;
        }
    }
}
