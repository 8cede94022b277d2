// Stand-in for Google Play services' Scope (com.google.android.gms.common.api.Scope), which no
// registry serves here: an access right a client asks for.
package com.google.android.gms.common.api;

/** An access right, named by its URI. */
public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
