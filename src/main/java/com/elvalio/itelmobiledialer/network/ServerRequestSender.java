/*
 * Sends a named request to the web API in two HTTP GETs on a new thread. The first asks for a
 * nonce, and the second sends the caller's parameters signed with that nonce. The reply, or the
 * error, goes to the listener on that worker thread. The singleton holds no fields, so several
 * requests can run at once without sharing state.
 */
package com.elvalio.itelmobiledialer.network;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests to the operator's web API (DialerService.serverUrl + "api/salamAPI.jsp"), each
 * named by its "requesttype" parameter, as the signed-in user. Like RateFetcher's, a request
 * takes two round trips: the first, with an empty nonce and the hash of user and password, is
 * answered "errorCode=106...nonce=N"; the second carries the parameters with the hash of N, user
 * and password, and its reply goes to the listener. Each request runs on its own thread.
 */
public final class ServerRequestSender {

    /**
     * Holds no fields, so one instance serves every caller.
     */
    private static final ServerRequestSender INSTANCE = new ServerRequestSender();

    public static ServerRequestSender getInstance() {
        return INSTANCE;
    }

    /** Sends parameters (with "requesttype") and tells listener the reply. */
    public void sendRequest(final HashMap<String, String> parameters, final ServerResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server URL, user and password are read when the thread runs, not when
                // sendRequest is called.
                String url = DialerService.serverUrl + "api/salamAPI.jsp";
                String user = UserSession.getUserNumber();
                String password = UserSession.getPassword();
                try {
                    // First trip: the nonce is empty, so only the hash of user and password is
                    // sent, and only requesttype is passed on.
                    String nonceReply = get(url + "?user=" + NetworkUtil.encode(user) + "&nonce="
                            + "&password=" + NetworkUtil.getHash(user + password)
                            + "&requesttype=" + NetworkUtil.encode(parameters.get("requesttype")));
                    // The nonce is everything after the last "nonce=", as RateFetcher reads it.
                    if (!nonceReply.contains("errorCode=106")) {
                        // A reply without error code 106 goes to onFailed unchanged, and the
                        // second trip is not made.
                        listener.onFailed(nonceReply);
                        return;
                    }
                    // Example: a reply ending in "nonce=ab12 " yields "ab12" after the substring,
                    // the removal of "nonce=" and the trim.
                    String nonce = nonceReply.substring(nonceReply.lastIndexOf("nonce=")).replace("nonce=", "").trim();

                    StringBuilder request = new StringBuilder(url)
                            .append("?user=").append(NetworkUtil.encode(user))
                            .append("&nonce=").append(NetworkUtil.encode(nonce))
                            .append("&password=").append(NetworkUtil.hashCredentials(nonce, user, password));
                    // Parameters are appended in the HashMap's iteration order, so their order in
                    // the URL is not fixed. requesttype is sent again among them.
                    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                        request.append('&').append(NetworkUtil.encode(parameter.getKey()))
                                .append('=').append(NetworkUtil.encode(parameter.getValue()));
                    }
                    // A reply goes to onSuccess even when it carries an error code, so the
                    // listener has to check it.
                    listener.onSuccess(get(request.toString()));
                } catch (IOException e) {
                    Log.e("ServerRequestSender", "Request " + parameters.get("requesttype") + " failed", e);
                    // Only an IOException from either trip reaches onFailed here, as the
                    // exception's text.
                    listener.onFailed(e.toString());
                }
            }
        }).start();
    }

    private static String get(String url) throws IOException {
        // Builds a new client for each call and decodes the reply body as UTF-8.
        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
