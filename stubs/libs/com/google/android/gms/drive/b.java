// Stand-in for Google Play services' DriveApi (com.google.android.gms.drive.DriveApi, called by
// its shrunk name "b", with its DriveContentsResult "a" and MetadataBufferResult "b_2"), which no
// registry serves here. Drive.h (a.h) is the one instance.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;
import com.google.android.gms.drive.query.Query;

/** Requests to the local account's Drive. */
public interface b {

    /** newDriveContents: empty contents for a file still to be created. */
    PendingResult<b.a> a(com.google.android.gms.common.api.d client);

    /** query: the metadata of the files that match query, newest first. */
    PendingResult<b.b_2> a(com.google.android.gms.common.api.d client, Query query);

    /** requestSync. */
    PendingResult<Status> c(com.google.android.gms.common.api.d client);

    /** getFile. */
    d a(com.google.android.gms.common.api.d client, DriveId id);

    /** getRootFolder. */
    e b(com.google.android.gms.common.api.d client);

    /** The builder of what starts the Drive's file picker. */
    OpenFileActivityBuilder newOpenFileActivityBuilder();

    /** DriveContentsResult. */
    final class a implements g {
        private final Status status;
        private final c contents;

        public a(Status status, c contents) {
            this.status = status;
            this.contents = contents;
        }

        /** getStatus. */
        public Status b() {
            return status;
        }

        /** getDriveContents. */
        public c c() {
            return contents;
        }
    }

    /** MetadataBufferResult. */
    final class b_2 implements g {
        private final Status status;
        private final j buffer;

        public b_2(Status status, j buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        /** getStatus. */
        public Status b() {
            return status;
        }

        /** getMetadataBuffer. */
        public j c() {
            return buffer;
        }
    }
}
