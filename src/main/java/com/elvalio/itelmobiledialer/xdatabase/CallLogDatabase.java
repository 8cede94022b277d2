/*
 * Static reads and deletes on the call log table, through handles and a logger that
 * XDatabaseManager.prepareForOperation fills in. CallLogDeleter removes one entry by id and
 * notifies call-log observers only when a row went. CallLogQueries returns the number of the
 * newest call, and copies into an in-memory cursor one number's calls that fall on the same
 * formatted day as a given timestamp. These handles are package-private, so only this package,
 * such as XDatabaseManager.CallLogs, reaches them directly.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.DateFormatter;

import java.util.ArrayList;

public final class CallLogDatabase {

    static SQLiteDatabase readDatabase;
    static SQLiteDatabase writeDatabase;
    static XLogger logger;

    public static final class CallLogDeleter{

        /**
         * The id is an int, so concatenating it into the where clause cannot alter the SQL;
         * returns 0 when nothing matched or the delete threw.
         */
        public static int deleteById(int id){
            int deletedNumber = 0;
            try{
                deletedNumber = writeDatabase.delete("log", BaseColumns._ID + "=" + id, null);
            } catch(Exception e){
                e.printStackTrace();
            }
            if(deletedNumber > 0){
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
            }
            return deletedNumber;
        }
    }

    public static final class CallLogQueries{

        /**
         * The limit rides on the orderBy argument, giving at most one row, the latest by date.
         * Returns "" for an empty table; query exceptions are not caught here, but the finally
         * block still closes the cursor.
         */
        public static String getLastNumber() {
            String lastNumber = "";

            Cursor cursor = null;
            try {
                cursor = readDatabase.query("log", new String[]{"number"},
                        null, null, null, null, "date desc limit 1");

                if(cursor == null)  return lastNumber;
                if(cursor.getCount() > 0 && cursor.moveToFirst()){
                    lastNumber = cursor.getString(0);
                }
            } finally{
                if(cursor != null){
                    cursor.close();
                }
            }
            return lastNumber;
        }

        /**
         * date is a millisecond timestamp as text; Long.parseLong throws NumberFormatException on
         * anything else before the query runs. Rows come newest first by _id and are copied into a
         * MatrixCursor, which stays readable after the source cursor is closed.
         */
        public static Cursor getCallsForNumber(String number, String date) {
            Cursor cursor = null;
            MatrixCursor finalCursor = null;
            ArrayList<String> finalList = new ArrayList<String>();
            String prevDate = DateFormatter.formatDate(Long.parseLong(date));

            try {
                cursor = readDatabase.rawQuery("select * from log where number = ? order by "  + BaseColumns._ID + " desc",
                        new String[]{String.valueOf(number)});
                // The MatrixCursor takes every column name of the log table, but each row below
                // supplies exactly ten values in a fixed order, so the table must have exactly
                // those ten columns in that order or addRow throws IllegalArgumentException.
                finalCursor = new MatrixCursor(cursor.getColumnNames());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String tempDate = cursor.getString(cursor.getColumnIndex("date"));
                        String newDate = DateFormatter.formatDate(Long.parseLong(tempDate));

                        // Calls match when their timestamps format to the same string as the
                        // reference one, so two calls at different hours on the same formatted day
                        // both pass while one on the next day is skipped.
                        if (newDate.equalsIgnoreCase(prevDate)) {
                            // finalList only feeds the size logged after the loop; the returned
                            // cursor is the real result.
                            finalList.add(tempDate + "," + cursor.getString(cursor.getColumnIndex("duration")));
                            String recordPath = cursor.getString(cursor.getColumnIndex("record_file_path"));
                            finalCursor.addRow(new Object[]{
                                    cursor.getString(cursor.getColumnIndex(BaseColumns._ID)),
                                    cursor.getString(cursor.getColumnIndex("number")),
                                    cursor.getString(cursor.getColumnIndex("type")),
                                    cursor.getString(cursor.getColumnIndex("call_type")),
                                    cursor.getString(cursor.getColumnIndex("call_rate")),
                                    cursor.getString(cursor.getColumnIndex("is_video_call")),
                                    tempDate,
                                    cursor.getString(cursor.getColumnIndex("duration")),
                                    cursor.getString(cursor.getColumnIndex("processed_number")),
                                    recordPath
                            });
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
            Log.e("final size", Integer.toString(finalList.size()));
            return finalCursor;
        }
    }


}
