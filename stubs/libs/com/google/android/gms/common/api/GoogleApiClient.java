// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api
// .GoogleApiClient, with its Builder, ConnectionCallbacks and OnConnectionFailedListener), which
// no registry serves here. There is no Google sign-in: the client connects as the Drive of one
// local account, a folder on the device that outlives the app's own files (see getFolder), so a
// backup made by one install is there for the next.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A connection to the local account's Drive. */
public class GoogleApiClient {

    /** Told when the client has connected, or that the connection stopped for a while. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told that the client could not connect. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a client for the APIs and listeners given. */
    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failureListeners = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Drive is the only API there is here. */
        public Builder addApi(Api api) {
            // api is ignored, while Play services' Builder records it and connects only the APIs
            // added.
            return this;
        }

        /** The local account may do everything in its Drive. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failureListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            // Builds even with no API added; Play services' build throws IllegalArgumentException
            // then.
            return new GoogleApiClient(context, callbacks, failureListeners);
        }
    }

    /**
     * The system property that names the Drive's folder; without it the folder is "Drive" in the
     * device's shared storage.
     */
    public static final String FOLDER_PROPERTY = "gms.drive.folder";

    /** The context the client was built with; the Drive's screens are started from it. */
    public final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failureListeners;
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failureListeners) {
        this.context = context;
        this.callbacks = callbacks;
        this.failureListeners = failureListeners;
    }

    /**
     * On the main thread, opens the Drive's folder (making it if missing) and tells the
     * callbacks, or tells the failure listeners when it can't be made. Does nothing while
     * connecting or connected.
     */
    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                File folder = getFolder();
                if (folder.isDirectory() || folder.mkdirs()) {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : failureListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The folder that holds the local account's Drive. */
    public File getFolder() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder != null ? new File(folder) : new File(Environment.getExternalStorageDirectory(), "Drive");
    }
}
