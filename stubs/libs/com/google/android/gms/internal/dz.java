// Stand-in for a Google Play services internal table of Drive metadata fields (called by its
// shrunk name "dz"), which no registry serves here.
package com.google.android.gms.internal;

import com.google.android.gms.drive.metadata.MetadataField;

/** More metadata fields of Drive files. */
public final class dz {

    /** CONTENT_AVAILABILITY; the local Drive keeps none, so it reads as null. */
    public static final MetadataField<Integer> a = new MetadataField<>("contentAvailability");
}
