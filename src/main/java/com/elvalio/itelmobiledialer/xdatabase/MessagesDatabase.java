/*
 * Static helpers over the messages table: one existence check for a FileQueueEntry and three
 * deleters. The check reads through readDatabase and the deleters write through writeDatabase.
 * Each deleter fires MESSAGE and then MESSAGE_HISTORY change notifications only when at least one
 * row was removed. They differ on failure: deleteMessagesByCallers returns -1 when the delete
 * throws, while the other two return 0, the same value as "nothing matched".
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;

import java.util.ArrayList;

public final class MessagesDatabase
{
    static XLogger logger;

    /**
     * Public read handle, used here by the existence check.
     */
    public static SQLiteDatabase readDatabase;

    static SQLiteDatabase writeDatabase;

    public static final class MessageQueries
    {
        /**
         * Like the group version but without editcount: it matches callId and number, with
         * content compared against messagecontent. Errors give false, and the cursor is always
         * closed.
         */
        static boolean messageExists(FileQueueEntry entry)
        {
            Cursor cursor = null;
            try
            {
                cursor = readDatabase.query("messages",
                        new String[]
                                {
                                        "_id"
                                },
                        "callerid =? and " +
                                "number =? and " +
                                "messagecontent =?",
                        new String[]
                                {
                                        String.valueOf(entry.callId),
                                        String.valueOf(entry.number),
                                        String.valueOf(entry.content)
                                },
                        null, null, null);

                boolean exist = false;
                // A null cursor makes getCount throw; the catch turns that into false, and the
                // finally block still runs.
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

    public static final class MessageDeleter
    {
        /**
         * Deletes by exact match on number, bound through the placeholder; the int count is
         * widened to the long return type.
         */
        public static long deleteMessagesByNumber(String number)
        {
            int rowsAffected = 0;
            try
            {
                rowsAffected = writeDatabase.delete("messages", "number=?", new String[]{number});
                if(rowsAffected > 0)
                {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return rowsAffected;
        }

        /**
         * Deletes messages whose callerid is in the list, written as quoted literals by
         * InClauseBuilder. A null or empty list gives "callerid IN()", which matches nothing, so 0
         * is returned. rowsAffected starts at -1, so only a thrown delete leaves -1.
         */
        public static long deleteMessagesByCallers(ArrayList<String> callerIds)
        {
            long rowsAffected = -1;
            String inClause = InClauseBuilder.buildInClause(callerIds);
            try
            {
                rowsAffected = writeDatabase.delete("messages", " callerid " + inClause, null);
                if(rowsAffected > 0)
                {
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return rowsAffected;
        }

        public static int deleteAllMessages(){
            int count = 0;
            try{
                // Passing null as the where clause removes all rows of the messages table.
                count = writeDatabase.delete("messages", null,null);
                if(count > 0){
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE_HISTORY);
                }
            } catch(Exception exc){
                exc.printStackTrace();
            }
            return count;
        }
    }
}
