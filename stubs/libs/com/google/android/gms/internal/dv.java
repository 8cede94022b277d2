// Stand-in for a Google Play services internal table of Drive metadata fields (called by its
// shrunk name "dv"), which no registry serves here.
package com.google.android.gms.internal;

import com.google.android.gms.drive.metadata.MetadataField;

/** Metadata fields of Drive files. */
public final class dv {

    /** DESCRIPTION; the local Drive keeps none, so it reads as null. */
    public static final MetadataField<String> b = new MetadataField<>("description");
    /** FILE_EXTENSION: what follows the last "." of the title. */
    public static final MetadataField<String> f = LocalDrive.FIELD_FILE_EXTENSION;
}
