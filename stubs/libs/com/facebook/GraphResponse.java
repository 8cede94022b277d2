// Stand-in for the Facebook SDK's GraphResponse (com.facebook.GraphResponse), which no registry
// serves here.
package com.facebook;

/** The answer to a Graph request. */
public final class GraphResponse {

    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
