// Stand-in for Google Play services' DriveApi (com.google.android.gms.drive.DriveApi, with its
// DriveContentsResult and MetadataBufferResult), which no registry serves here. Drive.DriveApi is
// the one instance.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

/** Requests to the local account's Drive. */
public interface DriveApi {

    /** Empty contents for a file still to be created. */
    PendingResult<DriveApi.DriveContentsResult> newDriveContents(GoogleApiClient client);

    /** The metadata of the files that match query, newest first. */
    PendingResult<DriveApi.MetadataBufferResult> query(GoogleApiClient client, Query query);

    PendingResult<Status> requestSync(GoogleApiClient client);

    DriveFile getFile(GoogleApiClient client, DriveId id);

    DriveFolder getRootFolder(GoogleApiClient client);

    /** The builder of what starts the Drive's file picker. */
    OpenFileActivityBuilder newOpenFileActivityBuilder();

    final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        public DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        public MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }
}
