// Stand-in for Google Play services' Drive API implementation (the app reaches it only as
// Drive.DriveApi), which no registry serves here. The local account's Drive is a folder on the
// device (common.api.GoogleApiClient.getFolder): each file is kept as <id> with its metadata
// beside it in <id>.meta (title, mimeType, starred, created and modified times).
package com.google.android.gms.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.google.android.gms.drive.metadata.MetadataField;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** The DriveApi over the local account's folder. Every request runs on the requests' thread. */
public final class LocalDrive implements DriveApi {

    /** The metadata fields the local Drive keeps, by the names Metadata reads them. */
    public static final MetadataField<String> FIELD_TITLE = new MetadataField<>("title");
    public static final MetadataField<String> FIELD_MIME_TYPE = new MetadataField<>("mimeType");
    public static final MetadataField<String> FIELD_FILE_EXTENSION = new MetadataField<>("fileExtension");

    static final Status OK = new Status(0);
    static final Status INTERNAL_ERROR = new Status(8);
    static final Status RESOURCE_NOT_AVAILABLE = new Status(1502);

    private static final String META = ".meta";

    @Override
    public PendingResult<DriveApi.DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(() -> {
            try {
                // New contents are an empty temp file; createFile copies it into the folder and
                // deletes it afterwards.
                return new DriveApi.DriveContentsResult(OK, new DriveContents(File.createTempFile("drive", ".contents"), true));
            } catch (IOException e) {
                return new DriveApi.DriveContentsResult(INTERNAL_ERROR, null);
            }
        });
    }

    @Override
    public PendingResult<DriveApi.MetadataBufferResult> query(GoogleApiClient client, final Query query) {
        final File folder = client.getFolder();
        return new PendingResult<>(() -> {
            List<String> ids = new ArrayList<>();
            final Map<String, Map<String, Object>> found = new HashMap<>();
            String[] names = folder.list();
            if (names == null) {
                return new DriveApi.MetadataBufferResult(INTERNAL_ERROR, null);
            }
            for (String name : names) {
                if (!name.endsWith(META)) {
                    continue;
                }
                String id = name.substring(0, name.length() - META.length());
                Map<String, Object> fields = readFields(folder, id);
                // Each candidate is matched as a Metadata built from its .meta fields, so a query
                // sees only what readFields derives.
                if (fields != null && query.matches(new Metadata(new DriveId(id, 0), fields, null))) {
                    ids.add(id);
                    found.put(id, fields);
                }
            }
            // newest first; ids start with the creation time, so they break ties the same way
            Collections.sort(ids, new Comparator<String>() {
                @Override
                public int compare(String x, String y) {
                    int byDate = ((Date) found.get(y).get("modifiedDate")).compareTo((Date) found.get(x).get("modifiedDate"));
                    return byDate != 0 ? byDate : y.compareTo(x);
                }
            });
            List<DriveId> driveIds = new ArrayList<>();
            List<Map<String, Object>> fields = new ArrayList<>();
            for (String id : ids) {
                driveIds.add(new DriveId(id, 0));
                fields.add(found.get(id));
            }
            return new DriveApi.MetadataBufferResult(OK, new MetadataBuffer(driveIds, fields));
        });
    }

    /** The folder is the Drive itself, so it is always in step. */
    @Override
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<>(() -> OK);
    }

    @Override
    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new bs(id);
    }

    /** The root folder, where every file of the local Drive is. */
    @Override
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder() {
            @Override
            public PendingResult<DriveFolder.DriveFileResult> createFile(GoogleApiClient client, final MetadataChangeSet changes, final DriveContents contents) {
                final File folder = client.getFolder();
                return new PendingResult<>(() -> {
                    long now = System.currentTimeMillis();
                    // Ids are the creation time in milliseconds, zero-padded to 13 digits, then a
                    // dash and a random UUID, e.g. 42 ms gives "0000000000042-" plus the UUID; the
                    // padding makes string order match time order.
                    String id = String.format("%013d-%s", now, UUID.randomUUID());
                    File source = contents.commit();
                    try {
                        copy(source, new File(folder, id));
                        Properties meta = new Properties();
                        meta.setProperty("title", changes.title);
                        meta.setProperty("mimeType", changes.mimeType);
                        meta.setProperty("starred", String.valueOf(changes.starred));
                        meta.setProperty("created", String.valueOf(now));
                        meta.setProperty("modified", String.valueOf(now));
                        try (OutputStream out = new FileOutputStream(new File(folder, id + META))) {
                            meta.store(out, null);
                        }
                    } catch (IOException e) {
                        // On failure the data file is removed and an error result is given; the
                        // temp contents are deleted in every case by the finally block.
                        new File(folder, id).delete();
                        return new DriveFolder.DriveFileResult(INTERNAL_ERROR, null);
                    } finally {
                        source.delete();
                    }
                    return new DriveFolder.DriveFileResult(OK, new bs(new DriveId(id, 0)));
                });
            }
        };
    }

    @Override
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /** The data file of the Drive file id. */
    static File dataFile(File folder, String id) {
        return new File(folder, id);
    }

    /** Deletes the Drive file id; false when there is no such file. */
    static boolean delete(File folder, String id) {
        // A file exists when its .meta does, so the result follows that delete; the data file is
        // removed regardless.
        boolean had = new File(folder, id + META).delete();
        new File(folder, id).delete();
        return had;
    }

    /** The metadata of the Drive file id, by field name, or null when there is no such file. */
    static Map<String, Object> readFields(File folder, String id) {
        File data = new File(folder, id);
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, id + META))) {
            meta.load(in);
        } catch (IOException e) {
            return null;
        }
        String title = meta.getProperty("title");
        Map<String, Object> fields = new HashMap<>();
        fields.put(FIELD_TITLE.name, title);
        fields.put("originalFilename", title);
        fields.put(FIELD_MIME_TYPE.name, meta.getProperty("mimeType"));
        // fileExtension is what follows the last dot of the title, e.g. "notes.tar.gz" gives "gz";
        // no title or no dot gives null. originalFilename is the title too.
        int dot = title == null ? -1 : title.lastIndexOf('.');
        fields.put(FIELD_FILE_EXTENSION.name, dot < 0 ? null : title.substring(dot + 1));
        fields.put("starred", Boolean.valueOf(meta.getProperty("starred")));
        fields.put("createdDate", new Date(Long.parseLong(meta.getProperty("created"))));
        fields.put("modifiedDate", new Date(Long.parseLong(meta.getProperty("modified"))));
        fields.put("fileSize", data.length());
        return fields;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
