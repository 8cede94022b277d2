// Stand-in for Google Play services' Instance ID reply reader (shrunk name "e"), which no
// registry serves here: takes the token out of an RPC reply.
package com.google.android.gms.iid;

import android.os.Bundle;

/** Reads registration replies. */
public class e {

    /** The reply's token, or null when it carries none. */
    public static String a(Bundle reply) {
        return reply == null ? null : reply.getString("registration_id");
    }
}
