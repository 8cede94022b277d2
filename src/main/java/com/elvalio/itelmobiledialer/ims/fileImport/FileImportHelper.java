/*
 * pickFromDrive builds a client with one DrivePicker as both its connection and its failure
 * listener, then connects it; the outcome arrives later on a callback. onConnected builds the
 * picker from the static googleApiClient rather than from a reference of its own, so that field
 * must still hold the client that connected. The picker's result goes to the activity passed in,
 * and the same static client stays available for fetching the chosen file.
 */
package com.elvalio.itelmobiledialer.ims.fileImport;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Holds the Drive connection that files picked from Google Drive for a chat (request 10223 of
 * the conversation screen) are fetched through.
 */
public final class FileImportHelper {

    /** The connected Drive client; set by the screen that starts the Drive picker. */
    public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    /**
     * Connects a Drive client as the chat backup settings connect theirs and keeps it in
     * googleApiClient; once connected, starts Drive's file picker, which answers the conversation
     * screen as request 10223.
     */
    public static void pickFromDrive(Activity activity) {
        // Bound to the activity that receives the picker's result and shows any error dialog.
        DrivePicker picker = new DrivePicker(activity);
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(activity)
                .addApi(com.google.android.gms.drive.Drive.API)
                .addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
                .addConnectionCallbacks(picker)
                .addOnConnectionFailedListener(picker)
                .build();
        // Returns at once; the result arrives at onConnected or onConnectionFailed.
        googleApiClient.connect();
    }

    /** Starts the picker when the client has connected; explains a failed connection. */
    static final class DrivePicker implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
        private final Activity activity;

        DrivePicker(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            IntentSender picker = com.google.android.gms.drive.Drive.DriveApi.newOpenFileActivityBuilder().build(googleApiClient);
            try {
                // The chosen file comes back in the activity's onActivityResult with request code
                // 10223; no fill-in intent and no extra flags are passed.
                activity.startIntentSenderForResult(picker, 10223, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e("ImportFile", "Drive picker not started", e);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i("ImportFile", "GoogleApiClient connection suspended");
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.i("ImportFile", "GoogleApiClient connection failed: " + result.toString());
            // Play services turns the failed connection's error code into a dialog shown over the
            // activity.
            com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode()).show();
        }
    }
}
