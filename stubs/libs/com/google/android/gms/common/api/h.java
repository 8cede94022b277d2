// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api
// .ResultCallback, called by its shrunk name "h"), which no registry serves here.
package com.google.android.gms.common.api;

/** Told the answer to a request, on the main thread. */
public interface h<R extends g> {

    /** onResult. */
    void a(R result);
}
