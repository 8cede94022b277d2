/*
 * Holds one call-log row as public fields, copied by column name from a database cursor in the
 * constructor and not changed afterwards by this class.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;

public final class CallRecord {
    public int recordId;
    public int callType;
    public int duration;
    public long date;
    public int type;
    public double callRate;
    public String lookupKey;
    public String phoneNumber;
    public String displayName;
    public String photoUri;
    public String number;
    public String subscribedNumber;
    public boolean videoCall;

    /**
     * The cursor must already sit on a row, and every column read here must be in its projection,
     * since getColumnIndex returns -1 for a name it cannot find.
     */
    public CallRecord(Cursor cursor) {
        int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String displayName = cursor.getString(cursor.getColumnIndex("name"));
        String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
        // The "number" column is read a second time here, so phoneNumber and number always hold
        // the same string.
        String calledNumber = cursor.getString(cursor.getColumnIndex("number"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        long callDate = cursor.getLong(cursor.getColumnIndex("date"));
        // Any nonzero stored value counts as a video call; only 0 gives false.
        boolean isVideo = cursor.getInt(cursor.getColumnIndex("is_video_call")) != 0;
        // The "type" and "call_type" columns are read separately, into type and callType.
        int callType = cursor.getInt(cursor.getColumnIndex("call_type"));
        double rate = cursor.getDouble(cursor.getColumnIndex("call_rate"));
        int durationInSec = cursor.getInt(cursor.getColumnIndex("duration"));
        String subscribedNumber = cursor.getString(cursor.getColumnIndex("subscribed_number"));
        this.recordId = recordId;
        this.type = type;
        this.callType = callType;
        this.duration = durationInSec;
        this.date = callDate;
        this.videoCall = isVideo;
        this.callRate = rate;
        this.phoneNumber = number;
        this.displayName = displayName;
        this.photoUri = photoUri;
        this.lookupKey = lookupKey;
        this.number = calledNumber;
        this.subscribedNumber = subscribedNumber;
    }
}
