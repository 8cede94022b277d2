// Stand-in for Google Play services' Filter (com.google.android.gms.drive.query.Filter; the app
// only makes them with query.Filters), which no registry serves here.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** A condition on a Drive file's metadata. */
public abstract class Filter {

    /** True when metadata meets the condition. */
    public abstract boolean matches(Metadata metadata);
}
