package com.elvalio.itelmobiledialer.network;

/**
 * Told the answer to a ServerRequestSender request, on the request's own thread: UI work must be
 * posted to the main looper.
 */
public interface ServerResponseListener {

    /** The server's reply, e.g. "errorCode=0&lt;br/&gt;2"; it may still carry an error code. */
    void onSuccess(String response);

    /** No reply came, or the server gave no nonce; response says why. */
    void onFailed(String response);
}
