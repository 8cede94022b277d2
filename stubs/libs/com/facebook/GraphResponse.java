// Stand-in for the Facebook SDK's GraphResponse (com.facebook.GraphResponse), which no registry
// serves here.
package com.facebook;

import org.json.JSONObject;

/** The answer to a Graph request. */
public final class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: " + object + "}";
    }
}
