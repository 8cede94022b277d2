// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common
// .GoogleApiAvailability), which no registry serves here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Explains connection errors to the user. */
public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** A dialog saying that Drive can't be used, with the error code. */
    public Dialog getErrorDialog(Activity activity, int errorCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Drive is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
