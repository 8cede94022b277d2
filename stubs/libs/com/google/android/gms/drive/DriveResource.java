// Stand-in for Google Play services' DriveResource (com.google.android.gms.drive.DriveResource,
// with its MetadataResult), which no registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** A file or folder of the local account's Drive. */
public interface DriveResource {

    DriveId getDriveId();

    PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client);

    final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        public MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }
}
