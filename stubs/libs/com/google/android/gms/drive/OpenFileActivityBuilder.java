// Stand-in for Google Play services' OpenFileActivityBuilder (com.google.android.gms.drive
// .OpenFileActivityBuilder), which no registry serves here: what starts the Drive's file picker,
// internal.OpenFileActivity.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.OpenFileActivity;

/** Builds the start of the screen that picks a file of the local account's Drive. */
public final class OpenFileActivityBuilder {

    /**
     * What starts the picker over client's Drive folder, for startIntentSenderForResult.
     * The picker answers RESULT_OK with the chosen file's DriveId as the extra "response_drive_id".
     */
    public IntentSender build(GoogleApiClient client) {
        // No check that client is connected; Play services' build throws IllegalStateException for
        // a client not connected.
        Intent intent = new Intent(client.context, OpenFileActivity.class)
                .putExtra(OpenFileActivity.EXTRA_FOLDER, client.getFolder().getPath());
        return PendingIntent.getActivity(client.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
