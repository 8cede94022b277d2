// Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest), which no registry
// serves here. Facebook can't be reached from here, so every request answers with an error and
// no data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** A request to Facebook's Graph API. */
public final class GraphRequest {

    /** Told the answer to a request for one object. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /** A request for the logged-in user ("me"). */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /** The fields to ask for; nothing reaches Facebook here, so none are sent. */
    public void setParameters(Bundle parameters) {
    }

    /** Answers on the main thread: an empty object and the error. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new JSONObject(), new GraphResponse("Facebook can't be reached"));
            }
        });
    }
}
