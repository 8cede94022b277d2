/*
 * Static helpers over the group_messages table: two read-side checks and three deleters. Caller-id
 * filters come from InClauseBuilder as quoted literals inside the where text, so those queries
 * pass no bound arguments. Each deleter fires MESSAGE and then MESSAGE_HISTORY change
 * notifications only when rows were removed. Each returns 0 both when nothing matched and when the
 * delete threw.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;

import java.util.ArrayList;

public final class GroupMessagesDatabase {

    static XLogger logger;
    static SQLiteDatabase readDatabase;
    static SQLiteDatabase writeDatabase;

    public static final class GroupMessageQueries {

        /**
         * Returns true as soon as a row for one of the caller ids has messagetype 1, scanning
         * distinct rows in date order; no rows, or no row of that type, gives false. A null or
         * empty list yields "callerid IN()", which SQLite treats as an empty set, so the result is
         * false. The query runs before the try, so its exceptions reach the caller, while the
         * finally block closes the cursor on every return.
         */
        public static boolean hasMessageOfType(ArrayList<String> callerIds)
        {
            String inClause = InClauseBuilder.buildInClause(callerIds);

            String query = "callerid " + inClause;

            // With distinct set to true and all columns selected, only fully identical rows are
            // dropped; "date" is the ORDER BY clause.
            Cursor c = readDatabase.query(true, "group_messages", null, query, null, null, null, "date", null);
            try
            {
                if (c != null && c.getCount() > 0)
                {
                    if(c.moveToFirst()){
                        do{
                            if(c.getInt(c.getColumnIndex("messagetype")) == 1){
                                return true;
                            }
                        } while(c.moveToNext());
                    }
                } else{
                    return false;
                }
                return false;
            } finally
            {
                if (c != null)
                    c.close();
            }
        }

        /**
         * True when a row has the entry's callId, its number, and editCount as editcount,
         * with content compared against messagecontent. Any error gives false, and the cursor
         * is always closed.
         */
        static boolean messageExists(FileQueueEntry entry)
        {
            Cursor cursor = null;
            try
            {
                cursor = readDatabase.query("group_messages",
                        new String[]
                                {
                                        "_id"
                                },
                        "callerid =? and " +
                                "number =? and " +
                                "editcount =" + entry.editCount + " and " +
                                "messagecontent =?",
                        new String[]
                                {
                                        String.valueOf(entry.callId),
                                        String.valueOf(entry.number),
                                        String.valueOf(entry.content)
                                },
                        null, null, null);
                boolean exist = false;
                exist = cursor.getCount() > 0;
                return exist;
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            return false;
        }


    }



    public static final class GroupMessageDeleter {
        /**
         * Deletes every group message whose callerid is in the list; a null or empty list gives
         * "callerid IN()", and nothing is deleted. The int count is widened to the long return
         * type.
         */
        public static long deleteGroupMessagesByCallers(ArrayList<String> callerIds)
        {
            String inClause = InClauseBuilder.buildInClause(callerIds);
            int row = 0;

            String where = " callerid " + inClause;

            try
            {
                row = writeDatabase.delete("group_messages", where, null);
                if (row > 0)
                {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return row;
        }

        /**
         * Deletes the rows with this group id and returns the count, which is also 0 when the
         * delete threw.
         */
        public static int deleteGroupMessagesByGroupId(String groupId)
        {
            String where = "groupid=?";
            int row = 0;

            try
            {
                row = writeDatabase.delete("group_messages", where, new String[]{groupId});
                if (row > 0)
                {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return row;
        }

        public static int deleteAllGroupMessages()
        {
            int row = 0;

            try
            {
                // A null where clause removes every row in the table.
                row = writeDatabase.delete("group_messages", null, null);
                if (row > 0)
                {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return row;
        }
    }


}
