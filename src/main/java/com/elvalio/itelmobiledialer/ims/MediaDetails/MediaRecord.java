/*
 * Holds one media message row copied out of a database cursor: content, file path, date, delivery
 * status, type, caller id and a MimeType parsed from the stored mime string.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.MimeTypeHelper;

public final class MediaRecord {
    String callerId;
    String content;
    String filePath;
    MimeType mimeType;
    int type;
    long date;
    double duration;
    int deliveryStatus;

    /**
     * Reads the row the cursor currently points at, finding each column by name; the cursor is not
     * moved, so the caller must position it first.
     */
    public MediaRecord(Cursor cursor) {
        content = cursor.getString(cursor.getColumnIndex("content"));
        filePath = cursor.getString(cursor.getColumnIndex("filepath"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        callerId = cursor.getString(cursor.getColumnIndex("callerid"));
        mimeType = MimeTypeHelper.fromMimeString(cursor.getString(cursor.getColumnIndex("mime_type")));
    }
}
