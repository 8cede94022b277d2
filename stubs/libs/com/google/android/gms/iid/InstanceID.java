// Stand-in for Google Play services' Instance ID (com.google.android.gms.iid.InstanceID, with its
// store and its RPC under their shrunk names "c" and "d"), which no registry serves here. Play
// services can't be reached, so the RPC makes the registration token on the device; the store
// keeps it in the app's preferences as the library does.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** The app's Instance ID: its key pair, token store and token RPC. */
public class InstanceID {

    /** The token store, set by getInstance(Context). */
    public static Store c;
    /** The RPC that hands out registration tokens. */
    public static final Rpc d = new Rpc();
    /** The app's version code, as the store records it with each token. */
    public static String h;

    private static InstanceID instance;

    /** The subtype; "" for the app's default Instance ID. */
    public String f = "";
    private KeyPair keyPair;

    /** The app's Instance ID; the first call also opens the store and reads the app version. */
    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            c = new Store(app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE));
            try {
                h = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                h = "";
            }
            instance = new InstanceID();
        }
        return instance;
    }

    /** The Instance ID's key pair, made on first use. */
    public synchronized KeyPair a() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** Tokens and their bookkeeping ("appVersion", "lastToken" in seconds), in preferences. */
    public static final class Store {
        private final SharedPreferences prefs;

        Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /** A stored value, or null. */
        public String a(String key) {
            return prefs.getString(key, null);
        }

        /** The stored token for this subtype, sender and scope, or null. */
        public String a(String subtype, String sender, String scope) {
            return prefs.getString(tokenKey(subtype, sender, scope), null);
        }

        /** Stores the token with the app version and the time it was got. */
        public void a(String subtype, String sender, String scope, String token, String appVersion) {
            prefs.edit()
                    .putString(tokenKey(subtype, sender, scope), token)
                    .putString("appVersion", appVersion)
                    .putString("lastToken", String.valueOf(System.currentTimeMillis() / 1000L))
                    .apply();
        }

        private static String tokenKey(String subtype, String sender, String scope) {
            return subtype + "|T|" + sender + "|" + scope;
        }
    }

    /** Asks for a registration token; the reply carries it as "registration_id". */
    public static final class Rpc {
        public Bundle a(Bundle request, KeyPair keyPair) {
            Bundle reply = new Bundle();
            // Both arguments are ignored, and every call gives a new random token, even for the
            // same sender and scope.
            reply.putString("registration_id", UUID.randomUUID().toString());
            return reply;
        }
    }
}
