/*
 * Serves MediaStore.Files queries from an in-memory SQLite table. register installs the provider
 * under the media authority, addFile writes a real file to external storage and inserts a matching
 * row, and query answers only the external files URI. Rows get rising date_added values, so a
 * descending sort on that column puts the last added file first. delete removes rows and notifies
 * observers of the URI, so a screen holding a cursor from query is told to reload.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store (MediaStore, authority media) for the tests: the files table the
 * gallery screens query (MediaStore.Files), in memory, with the columns they read.
 */
public final class TestMediaProvider extends ContentProvider {

    /**
     * Created in onCreate; the table lives only as long as this provider instance.
     */
    private SQLiteDatabase database;
    /**
     * Counter behind date_added: it starts at 0 and is pre-incremented, so the first file gets 1
     * and the next gets 2.
     */
    private long lastAdded;

    /** Registers a provider under media for this test's app and returns it. */
    public static TestMediaProvider register() {
        // setupContentProvider creates the provider, calls onCreate and registers it under
        // MediaStore.AUTHORITY.
        return Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held in memory only.
        database = SQLiteDatabase.create(null);
        // Only the columns addFile fills are declared, so a projection naming any other column
        // makes the query fail in SQLite.
        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, parent INTEGER,"
                + " date_added INTEGER, media_type INTEGER, mime_type TEXT, title TEXT, _size INTEGER)");
        return true;
    }

    /**
     * Writes content to folder/name on external storage, as a camera or download does, and adds it
     * to the store as a picture ("image/...") or video ("video/..."), newer than any added
     * before. Returns the file.
     */
    public File addFile(String folder, String name, String mimeType, byte[] content) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, file.getAbsolutePath());
        // Every row has parent 0; the folder is known only through _data.
        values.put(FileColumns.PARENT, 0);
        values.put(FileColumns.DATE_ADDED, ++lastAdded);
        // Any type not starting with video/ counts as an image; application/pdf, for example,
        // would be stored as MEDIA_TYPE_IMAGE.
        values.put(FileColumns.MEDIA_TYPE, mimeType.startsWith("video/")
                ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE);
        values.put(FileColumns.MIME_TYPE, mimeType);
        values.put(FileColumns.TITLE, name);
        values.put(FileColumns.SIZE, content.length);
        database.insert("files", null, values);
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the external files URI is served; any other URI gets a null cursor.
        if (uri.equals(MediaStore.Files.getContentUri("external"))) {
            Cursor cursor = database.query("files", projection, selection, selectionArgs, null, null, sortOrder);
            // The notification URI ties the cursor to delete's notifyChange, so observers of the
            // cursor see deletions.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through addFile; inserts through the resolver change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are deleted by the selection alone, whatever the URI.
        int deleted = database.delete("files", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
