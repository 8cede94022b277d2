// Stand-in for Google Play services' Filters (com.google.android.gms.drive.query.Filters, called
// by its shrunk name "a"), which no registry serves here.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;
import com.google.android.gms.drive.metadata.MetadataField;

/** Makes filters. */
public final class a {

    /** and: both filters hold. */
    public static Filter a(final Filter first, final Filter second) {
        return new Filter() {
            @Override
            public boolean matches(i metadata) {
                return first.matches(metadata) && second.matches(metadata);
            }
        };
    }

    /** eq: field has value. */
    public static Filter a(final MetadataField<?> field, final Object value) {
        return new Filter() {
            @Override
            public boolean matches(i metadata) {
                return value.equals(metadata.a(field));
            }
        };
    }
}
