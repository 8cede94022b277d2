// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api, called by its
// shrunk name "a"), which no registry serves here: the name of an API a client is built for.
package com.google.android.gms.common.api;

/** An API that a client can be built with, such as Drive's. */
public final class a {

    private final String name;

    public a(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
