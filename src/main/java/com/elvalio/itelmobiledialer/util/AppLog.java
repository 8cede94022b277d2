/*
 * Writes debug and error lines under the "AppLog" tag, dumps bundles and cursors, and keeps the
 * index of the shown language. It also shows toasts from any thread through the main looper.
 */
package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * App-wide debug log lines and short messages shown to the user.
 */
public final class AppLog {

    /** Index of the language the app shows, as LanguageManager last applied it; -1 before. */
    public static int languageIndex = -1;

    /** Writes message (a text or a number) as a debug line. */
    public static void d(Object message) {
        // String.valueOf lets a null message be logged as "null" instead of throwing.
        Log.d("AppLog", String.valueOf(message));
    }

    /** Writes e with its stack trace as an error line. */
    public static void logException(Exception e) {
        // getLocalizedMessage may be null, so it is wrapped the same way. The exception itself is
        // passed on so Log adds its stack trace.
        Log.e("AppLog", String.valueOf(e.getLocalizedMessage()), e);
    }

    /** Writes each key and value of bundle as a debug line. */
    public static void logBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Log.d("AppLog", key + " = " + bundle.get(key));
        }
    }

    /** Writes every row of cursor as debug lines; the cursor is left at the position it had. */
    public static void dumpCursor(Cursor cursor) {
        Log.d("AppLog", DatabaseUtils.dumpCursorToString(cursor));
    }

    public static void setLanguageIndex(int index) {
        languageIndex = index;
    }

    /**
     * Shows message to the user in a short toast. It may be called from any thread; the toast is
     * posted to the main thread.
     */
    public static void show(final String message) {
        // Posting through a main-looper Handler lets worker threads call this. The toast is made
        // only when the post runs, so AppContextHolder.context must be set by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextHolder.context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
