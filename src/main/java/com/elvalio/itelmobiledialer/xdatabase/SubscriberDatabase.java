/*
 * Read-only lookups on the subscriber data through readDatabase: a presence note for one number,
 * and a membership test for a caller id that also tries the id's normalized form. A third lookup
 * returns a cursor over lookup keys and numbers from two tables.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.storage.UserSession;

public final class SubscriberDatabase {
    static SQLiteDatabase readDatabase;
    static SQLiteDatabase writeDatabase;
    static XLogger logger;

    public static final class SubscriberQueries{
        /**
         * Returns the presencenote of the first subscriber row whose number matches. It returns ""
         * when there is no such row or the query throws, and null when the stored column is NULL.
         * Each hit is also logged at error level with the number and the note.
         */
        public static String getPresenceNote(String number) {
            Cursor cursor = null;
            String presenceNote = "";
            try {
                cursor = readDatabase.rawQuery("SELECT number, presencenote from subscriber WHERE number=?", new String[]{String.valueOf(number)});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
                        Log.e("mira_ss", number + presenceNote);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
            return presenceNote;
        }

        /**
         * A null or empty callerId gives false without a query. The raw value and its
         * normalizeNumber form are both tried, so a match on either stored form counts.
         */
        public static boolean isSubscriber(String callerId) {
            if (!TextUtils.isEmpty(callerId)) {
                String selectQuery = "SELECT * FROM subscriber WHERE number = ? OR number = ?";
                // Bound in placeholder order: the raw caller id first, then its normalizeNumber
                // form using the user's country code.
                String[] selectionArgs = {callerId, String.valueOf(NetworkUtil.normalizeNumber(callerId, UserSession.getCountryCode()))};

                Cursor cursor = null;
                try {
                    cursor = readDatabase.rawQuery(selectQuery, selectionArgs);
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() > 0) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }
            return false;
        }

        /**
         * UNION ALL keeps duplicates, so a pair present in both tables comes back twice. Returns a
         * cursor on its first row, or null when there are no rows or an SQLiteException is caught;
         * other exceptions reach the caller.
         */
        public static Cursor getSubscriberLookups(){
            Cursor cursor = null;
            try{
                String rawQuery = "SELECT lookup_key, number FROM subscriber_lookup_table UNION ALL SELECT lookup_key, number FROM subscriber";
                cursor = readDatabase.rawQuery(rawQuery, null);
                if(cursor == null || !cursor.moveToFirst()){
                    cursor = null;
                }
            } catch(SQLiteException exc){
                exc.printStackTrace();
                cursor = null;
            }
            return cursor;
        }
    }
}
