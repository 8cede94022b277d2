// Stand-in for Google Play services' Metadata (com.google.android.gms.drive.Metadata), which no
// registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;
import java.util.Map;

/**
 * A Drive file's metadata as it was when read: its fields by name (those of
 * internal.LocalDrive's FIELD_... constants; a field the Drive does not keep reads as null).
 * Read from a MetadataBuffer, it is valid until the buffer is released.
 */
public final class Metadata {

    private final DriveId driveId;
    private final Map<String, Object> fields;
    private final MetadataBuffer buffer;

    /** Metadata read on its own (buffer null) or through buffer. */
    public Metadata(DriveId driveId, Map<String, Object> fields, MetadataBuffer buffer) {
        this.driveId = driveId;
        this.fields = fields;
        this.buffer = buffer;
    }

    public boolean isDataValid() {
        return buffer == null || !buffer.isReleased();
    }

    public Date getModifiedDate() {
        return (Date) fields.get("modifiedDate");
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /** In bytes. */
    public long getFileSize() {
        return (Long) fields.get("fileSize");
    }

    /** The title the file was created with. */
    public String getOriginalFilename() {
        return (String) fields.get("originalFilename");
    }

    public String getTitle() {
        return (String) fields.get("title");
    }

    public String getMimeType() {
        return (String) fields.get("mimeType");
    }

    public Date getCreatedDate() {
        return (Date) fields.get("createdDate");
    }

    public boolean isStarred() {
        return (Boolean) fields.get("starred");
    }

    /** The value of field, or null when the Drive does not keep it. */
    @SuppressWarnings("unchecked")
    public <T> T get(MetadataField<T> field) {
        return (T) fields.get(field.name);
    }
}
