// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api
// .ResultCallback), which no registry serves here.
package com.google.android.gms.common.api;

/** Told the answer to a request, on the main thread. */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
