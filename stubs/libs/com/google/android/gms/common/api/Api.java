// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api), which no
// registry serves here: the name of an API a client is built for.
package com.google.android.gms.common.api;

/** An API that a client can be built with, such as Drive's. */
public final class Api {

    private final String name;

    /**
     * Keeps only a name; Play services' Api also holds its client builder and key.
     */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
