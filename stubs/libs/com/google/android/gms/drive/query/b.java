// Stand-in for Google Play services' SearchableField (com.google.android.gms.drive.query
// .SearchableField, called by its shrunk name "b"), which no registry serves here.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;
import com.google.android.gms.internal.LocalDrive;

/** The fields a query can filter on. */
public final class b {

    /** TITLE. */
    public static final MetadataField<String> a = LocalDrive.FIELD_TITLE;
    /** MIME_TYPE. */
    public static final MetadataField<String> b = LocalDrive.FIELD_MIME_TYPE;
}
