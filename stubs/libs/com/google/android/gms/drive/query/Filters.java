// Stand-in for Google Play services' Filters (com.google.android.gms.drive.query.Filters), which
// no registry serves here.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

/** Makes filters. */
public final class Filters {

    /** Both filters hold. */
    public static Filter and(final Filter first, final Filter second) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return first.matches(metadata) && second.matches(metadata);
            }
        };
    }

    /** field has value. */
    public static Filter eq(final MetadataField<?> field, final Object value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.get(field));
            }
        };
    }
}
