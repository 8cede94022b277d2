/*
 * Wraps Log.d with a tag fixed at construction, plus a helper that dumps a whole cursor.
 */
package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

/**
 * Writes debug lines to the Android log under one tag, so each feature's trace can be filtered.
 */
public final class DebugLogger {

    private final String tag;

    public DebugLogger(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        Log.d(tag, message);
    }

    /** Logs every row of cursor; the cursor is left at the position it had. */
    public void logCursor(Cursor cursor) {
        // All rows go out in one log call, so a large cursor makes one long entry that logcat may
        // cut short.
        Log.d(tag, DatabaseUtils.dumpCursorToString(cursor));
    }
}
