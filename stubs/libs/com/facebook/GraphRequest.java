// Stand-in for the Facebook SDK's GraphRequest (com.facebook.GraphRequest), which no registry
// serves here. Facebook can't be reached from here: a request for "me" is answered with the
// local account that the token was given for (see AccessToken).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** A request to Facebook's Graph API. */
public final class GraphRequest {

    /** Told the answer to a request for one object. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    /** A request for the logged-in user ("me"). */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** The fields to ask for; the local account has only id, name and email, and all are sent. */
    public void setParameters(Bundle parameters) {
    }

    /** Answers on the main thread: the account's id, name and email. */
    public void executeAsync() {
        // The answer is posted, so it arrives after executeAsync returns, as in the SDK. Unlike
        // the SDK's request, it reaches no network and never fails.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.userId);
                    me.put("name", accessToken.name);
                    me.put("email", accessToken.email);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
