/*
 * The loader keeps the cursor it last delivered in a single field. deliverResult swaps a new
 * cursor in and closes the old one, and onStartLoading redelivers the kept cursor and reloads when
 * it is stale. onCanceled and onReset close cursors that will not be used, so a consumer never has
 * to close a cursor it got from here.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor off the main thread, like a CursorLoader whose query is written by the
 * subclass in {@link #loadCursor()}. A cursor passed to
 * {@link #registerContentObserver(Cursor, Uri)} makes the loader load again when that URI is
 * notified. The old cursor is closed when a new one is delivered and when the loader is reset.
 * <p>
 * The type parameter is left raw on purpose: subclasses return either Object or Cursor from
 * loadInBackground.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AsyncCursorLoader extends AsyncTaskLoader {

    // A change notice makes the loader reload if it is started, or marks the content as changed
    // for the next onStartLoading.
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    // The last delivered cursor; null before the first load and after a reset.
    private Cursor cursor;

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs the query; called on the loader's background thread. Null means no rows.
     */
    public abstract Cursor loadCursor();

    /**
     * Reloads when uri is notified (ContentResolver.notifyChange) while the loader is started.
     */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        cursor.registerContentObserver(observer);
    }

    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        // A result arriving after a reset is closed at once and never kept.
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        // Kept even while stopped, so onStartLoading can redeliver it.
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The old cursor is closed only after the new one is delivered, so the consumer has
        // already swapped. A cursor redelivered to itself, as onStartLoading does, is left open.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged is true if the observer fired while the loader was stopped; a null
        // cursor means nothing has been loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running load; its result goes to onCanceled.
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        // A canceled result is closed, never delivered.
        Cursor canceled = (Cursor) data;
        if (canceled != null && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a pending load before the kept cursor is closed.
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Cleared so that the next start loads fresh.
        cursor = null;
    }
}
