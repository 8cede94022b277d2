/*
 * Maps each UriType to its TableUris constant and notifies the content resolver on that URI; init
 * must run after XDatabaseManager has set its resolver, because notifyChange uses only the copy
 * that init took.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Tells content observers that a table changed. The URIs are the TableUris ones, the same
 * strings DataHelper notifies on and the screens and CommonDataLoaderService observe.
 */
public final class XUriChangeNotifier {

    public enum UriType {
        BLOCK, CALL_LOG, CONTACT, MESSAGE, MESSAGE_HISTORY, MESSAGE_STATUS, SUBSCRIBER
    }

    private static ContentResolver contentResolver;

    /**
     * Takes the resolver that XDatabaseManager.prepareForOperation has just set. Until then
     * notifyChange has no resolver to use.
     */
    static void init() {
        contentResolver = XDatabaseManager.contentResolver;
    }

    public static void notifyChange(UriType type) {
        // A null observer means no observer is left out of the notification.
        contentResolver.notifyChange(getUri(type), null);
    }

    private static Uri getUri(UriType type) {
        switch (type) {
            case BLOCK:
                return TableUris.BLOCK;
            case CALL_LOG:
                return TableUris.CALL_LOG;
            case CONTACT:
                return TableUris.CONTACTS;
            case MESSAGE:
                return TableUris.MESSAGES;
            case MESSAGE_HISTORY:
                return TableUris.MESSAGES_HISTORY;
            case MESSAGE_STATUS:
                return TableUris.MESSAGE_STATUS;
            // SUBSCRIBER falls here, and so would any constant added later without its own case.
            default:
                return TableUris.SUBSCRIBER;
        }
    }
}
