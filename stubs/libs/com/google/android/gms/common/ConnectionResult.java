// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common
// .ConnectionResult), which no registry serves here. The local Drive has no sign-in, so no
// failure has a resolution the user could go through.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** Why a client could not connect. */
public final class ConnectionResult {

    /** The Drive's folder could not be opened. */
    public static final int INTERNAL_ERROR = 8;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Never: there is no sign-in to go through. */
    public boolean hasResolution() {
        return false;
    }

    /** There is no resolution to start. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
