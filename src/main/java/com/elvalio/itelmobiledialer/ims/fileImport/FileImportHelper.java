package com.elvalio.itelmobiledialer.ims.fileImport;

/**
 * Holds the Drive connection that files picked from Google Drive for a chat (request 10223 of
 * the conversation screen) are fetched through.
 */
public final class FileImportHelper {

    /** The connected Drive client; set by the screen that starts the Drive picker. */
    public static com.google.android.gms.common.api.d googleApiClient;
}
