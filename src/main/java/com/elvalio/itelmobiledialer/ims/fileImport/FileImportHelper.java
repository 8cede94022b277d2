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
    public static com.google.android.gms.common.api.d googleApiClient;

    /**
     * Connects a Drive client as the chat backup settings connect theirs and keeps it in
     * googleApiClient; once connected, starts Drive's file picker, which answers the conversation
     * screen as request 10223.
     */
    public static void pickFromDrive(Activity activity) {
        DrivePicker picker = new DrivePicker(activity);
        googleApiClient = new com.google.android.gms.common.api.d.a(activity)
                .a((com.google.android.gms.common.api.a) com.google.android.gms.drive.a.f)
                .a(com.google.android.gms.drive.a.c)
                .a((com.google.android.gms.common.api.d.b) picker)
                .a((com.google.android.gms.common.api.d.c) picker)
                .b();
        googleApiClient.b();
    }

    /** Starts the picker when the client has connected; explains a failed connection. */
    static final class DrivePicker implements com.google.android.gms.common.api.d.b, com.google.android.gms.common.api.d.c {
        private final Activity activity;

        DrivePicker(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void a(Bundle connectionHint) {
            IntentSender picker = com.google.android.gms.drive.a.h.newOpenFileActivityBuilder().build(googleApiClient);
            try {
                activity.startIntentSenderForResult(picker, 10223, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e("ImportFile", "Drive picker not started", e);
            }
        }

        @Override
        public void a(int cause) {
            Log.i("ImportFile", "GoogleApiClient connection suspended");
        }

        @Override
        public void a(ConnectionResult result) {
            Log.i("ImportFile", "GoogleApiClient connection failed: " + result.toString());
            com.google.android.gms.common.b.a().a(activity, result.c).show();
        }
    }
}
