// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.FacebookSdk), which no registry serves
// here. Facebook can't be reached from here: a login signs in one local account (see
// AccessToken), so there is nothing to set up.
package com.facebook;

import android.content.Context;

/** The SDK's start-up. */
public final class FacebookSdk {

    /** Nothing to set up: no Facebook connection is ever made. */
    public static void sdkInitialize(Context context) {
    }
}
