// Stand-in for Google Play services' Metadata (com.google.android.gms.drive.Metadata, called by
// its shrunk name "i"), which no registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;
import java.util.Map;

/**
 * A Drive file's metadata as it was when read: its fields by name (those of
 * internal.LocalDrive's FIELD_... constants; a field the Drive does not keep reads as null).
 * Read from a MetadataBuffer, it is valid until the buffer is released.
 */
public final class i {

    private final DriveId driveId;
    private final Map<String, Object> fields;
    private final j buffer;

    /** Metadata read on its own (buffer null) or through buffer. */
    public i(DriveId driveId, Map<String, Object> fields, j buffer) {
        this.driveId = driveId;
        this.fields = fields;
        this.buffer = buffer;
    }

    /** isDataValid. */
    public boolean a() {
        return buffer == null || !buffer.isReleased();
    }

    /** getModifiedDate. */
    public Date b() {
        return (Date) fields.get("modifiedDate");
    }

    /** getDriveId. */
    public DriveId c() {
        return driveId;
    }

    /** getFileSize, in bytes. */
    public long d() {
        return (Long) fields.get("fileSize");
    }

    /** getOriginalFilename: the title the file was created with. */
    public String e() {
        return (String) fields.get("originalFilename");
    }

    /** getTitle. */
    public String f() {
        return (String) fields.get("title");
    }

    /** getMimeType. */
    public String g() {
        return (String) fields.get("mimeType");
    }

    /** getCreatedDate. */
    public Date h() {
        return (Date) fields.get("createdDate");
    }

    /** isStarred. */
    public boolean i() {
        return (Boolean) fields.get("starred");
    }

    /** The value of field, or null when the Drive does not keep it. */
    @SuppressWarnings("unchecked")
    public <T> T a(MetadataField<T> field) {
        return (T) fields.get(field.name);
    }
}
