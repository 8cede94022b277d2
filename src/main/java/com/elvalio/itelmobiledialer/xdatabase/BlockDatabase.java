/*
 * Static access to the block table of phone numbers, through the read and write handles and logger
 * that XDatabaseManager.prepareForOperation assigns before any method here can work. deleteNotIn
 * prunes the table down to a given set of numbers and, when anything went, reloads blocked-contact
 * data and notifies the block, contact, subscriber and call-log observers. isBlocked answers for
 * one number, while getBlockedContacts and searchBlockedContacts join each blocked number to
 * contact details. Failures are printed and swallowed, so reads then yield false or a null cursor,
 * and any cursor returned belongs to the caller to close.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashSet;

public final class BlockDatabase {

    /**
     * Null until prepareForOperation runs with a valid session; a query then throws inside the try
     * blocks, so isBlocked reports false and the cursor getters return null.
     */
    static SQLiteDatabase readDatabase;
    public static SQLiteDatabase writeDatabase;
    public static XLogger logger;

    /**
     * Deletes every blocked row whose number is not in allNumbers. An empty set skips the delete
     * entirely, so it never clears the whole table; a null element becomes the literal 'null'
     * through String.valueOf. Example: {"100","2'3"} builds " number not in ('100','2''3')".
     */
    public static void deleteNotIn(HashSet<String> allNumbers) {

        if (allNumbers.size() > 0){
            StringBuilder exclusions = new StringBuilder(" number not in (");
            for(String number : allNumbers){
                // quotes are doubled so a number cannot break out of the SQL string literal
                exclusions.append("'").append(String.valueOf(number).replace("'", "''")).append("',");
            }
            // Drops the comma left after the last literal; the set is known to be non-empty here,
            // so there is always one to drop.
            exclusions.deleteCharAt(exclusions.length() - 1);
            exclusions.append(")");

            try{
                int deletedNumber = writeDatabase.delete("block", exclusions.toString(), null);
                Log.w("DataHelper", deletedNumber + " entries deleted from block table");
                // Reload and notifications fire only when rows were actually removed, so a prune
                // that matched nothing wakes no observers.
                if (deletedNumber > 0){
                    XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
                }

            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Exact match on the stored number string with no normalising, so a differently formatted copy
     * of the same number reads as not blocked; a failed query also yields false.
     */
    public static boolean isBlocked(String phone){
        Cursor blockCursor = null;
        boolean blocked = false;

        try {
            blockCursor = readDatabase.rawQuery("SELECT " + BaseColumns._ID  + " from block where number=?", new String[]{phone});
            if (blockCursor.getCount() > 0 && blockCursor.moveToFirst())
                blocked = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (blockCursor != null)
                blockCursor.close();
        }
        return blocked;
    }

    /**
     * The LEFT JOIN keeps blocked numbers that match no contact, with null contact columns, and
     * GROUP BY number leaves one row per blocked number even when several contacts share that
     * processed number.
     */
    public static Cursor getBlockedContacts(){
        Cursor cursor = null;
        try{
            cursor = readDatabase
                    .rawQuery("SELECT block._id,block.number,contacts.name,contacts.processed_number ,"
                            + "contacts.contact_id,contacts.photo_uri,contacts.lookup_key"
                            + " from block LEFT JOIN contacts ON block.number=contacts.processed_number"
                            + " group by block.number", null);

        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The inner select flattens the join so the outer WHERE can test name and number by their bare
     * names; rows with no contact have a NULL name, so they can match only through the number.
     */
    public static Cursor searchBlockedContacts(String chunk) {
        Cursor cursor = null;
        try{
            String sql = "SELECT * from " +
                    "( SELECT block._id,block.number,contacts.name,contacts.processed_number,"
                    + "contacts.contact_id,contacts.photo_uri,contacts.lookup_key"
                    + " from block LEFT JOIN contacts ON block.number=contacts.processed_number ) "
                    + "WHERE name LIKE ? OR number LIKE ? group by number";

            // Wraps the search text for a substring match, e.g. "55" becomes "%55%"; a % or _
            // typed inside chunk still acts as a LIKE wildcard.
            String pattern = "%" + chunk + "%";
            cursor = readDatabase
                    .rawQuery(sql, new String[]{pattern, pattern}) ;

        } catch(Exception e){
            e.printStackTrace();
        }
        return cursor;
    }
}
