// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api
// .GoogleApiClient, called by its shrunk name "d", with its Builder "a", ConnectionCallbacks "b"
// and OnConnectionFailedListener "c"), which no registry serves here. There is no Google sign-in:
// the client connects as the Drive of one local account, a folder on the device that outlives
// the app's own files (see getFolder), so a backup made by one install is there for the next.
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
public class d {

    /** Told when the client has connected, or that the connection stopped for a while. */
    public interface b {
        /** onConnected. */
        void a(Bundle connectionHint);

        /** onConnectionSuspended. */
        void a(int cause);
    }

    /** Told that the client could not connect. */
    public interface c {
        /** onConnectionFailed. */
        void a(ConnectionResult result);
    }

    /** Builds a client for the APIs and listeners given. */
    public static final class a {
        private final List<b> callbacks = new ArrayList<>();
        private final List<c> failureListeners = new ArrayList<>();
        private final Context context;

        public a(Context context) {
            this.context = context;
        }

        /** addApi; Drive is the only API there is here. */
        public a a(com.google.android.gms.common.api.a api) {
            return this;
        }

        /** addScope; the local account may do everything in its Drive. */
        public a a(Scope scope) {
            return this;
        }

        /** addConnectionCallbacks. */
        public a a(b callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener. */
        public a a(c listener) {
            failureListeners.add(listener);
            return this;
        }

        /** build. */
        public d b() {
            return new d(context, callbacks, failureListeners);
        }
    }

    /**
     * The system property that names the Drive's folder; without it the folder is "Drive" in the
     * device's shared storage.
     */
    public static final String FOLDER_PROPERTY = "gms.drive.folder";

    /** The context the client was built with; the Drive's screens are started from it. */
    public final Context context;
    private final List<b> callbacks;
    private final List<c> failureListeners;
    private boolean connecting;
    private boolean connected;

    d(Context context, List<b> callbacks, List<c> failureListeners) {
        this.context = context;
        this.callbacks = callbacks;
        this.failureListeners = failureListeners;
    }

    /**
     * connect: on the main thread, opens the Drive's folder (making it if missing) and tells the
     * callbacks, or tells the failure listeners when it can't be made. Does nothing while
     * connecting or connected.
     */
    public void b() {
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
                    for (b callback : callbacks) {
                        callback.a((Bundle) null);
                    }
                } else {
                    for (c listener : failureListeners) {
                        listener.a(new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
                    }
                }
            }
        });
    }

    /** disconnect. */
    public void c() {
        connecting = false;
        connected = false;
    }

    /** isConnected. */
    public boolean d() {
        return connected;
    }

    /** The folder that holds the local account's Drive. */
    public File getFolder() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder != null ? new File(folder) : new File(Environment.getExternalStorageDirectory(), "Drive");
    }
}
