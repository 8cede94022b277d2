// Stand-in for Google Play services' MetadataField (com.google.android.gms.drive.metadata
// .MetadataField; the app only uses its instances in internal.dv, internal.dz and
// drive.query.SearchableField), which no registry serves here.
package com.google.android.gms.drive.metadata;

/** One field of a Drive file's metadata, of type T, by name. */
public final class MetadataField<T> {

    /** The field's name, as the metadata keeps it. */
    public final String name;

    public MetadataField(String name) {
        this.name = name;
    }
}
