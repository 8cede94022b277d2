// Stand-in for Google Play services' DriveResource (com.google.android.gms.drive.DriveResource,
// called by its shrunk name "g", with its MetadataResult "a"), which no registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** A file or folder of the local account's Drive. */
public interface g {

    /** getDriveId. */
    DriveId a();

    /** getMetadata. */
    PendingResult<g.a> a(com.google.android.gms.common.api.d client);

    /** MetadataResult. */
    final class a implements com.google.android.gms.common.api.g {
        private final Status status;
        private final i metadata;

        public a(Status status, i metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        /** getStatus. */
        public Status b() {
            return status;
        }

        /** getMetadata. */
        public i a() {
            return metadata;
        }
    }
}
