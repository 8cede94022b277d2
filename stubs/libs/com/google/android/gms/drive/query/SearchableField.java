// Stand-in for Google Play services' SearchableField (com.google.android.gms.drive.query
// .SearchableField), which no registry serves here.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.MetadataField;
import com.google.android.gms.internal.LocalDrive;

/** The fields a query can filter on. */
public final class SearchableField {

    /**
     * Only two fields here; the library also offers STARRED, TRASHED and others.
     */
    public static final MetadataField<String> TITLE = LocalDrive.FIELD_TITLE;
    public static final MetadataField<String> MIME_TYPE = LocalDrive.FIELD_MIME_TYPE;
}
