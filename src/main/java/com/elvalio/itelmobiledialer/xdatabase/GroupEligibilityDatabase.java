/*
 * Runs one read-only composite query that pairs each group's latest message caller with that
 * caller's delivery, seen and eligibility counts. readDatabase is public because
 * XDatabaseManager.MessageUnionQueries also queries through it.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class GroupEligibilityDatabase {
    public static SQLiteDatabase readDatabase;
    static SQLiteDatabase writeDatabase;
    static XLogger logger;

    public static final class GroupEligibilityQueries {
        public static Cursor getGroupEligibilityStats() {
            Cursor cursor = null;
            try {
                // q1 takes, per group, the callerid of the row holding MAX(date), as SQLite gives
                // bare columns in a MAX query. q2 counts, per caller, status rows with a nonzero
                // seen_time or delivery_time and attaches eligibleCount, null with no eligibility
                // row. The INNER JOIN drops callers with no status rows. Example: three status
                // rows, two seen and one delivered, give seenCount 2 and deliveryCount 1.
                String sql = "SELECT q1.callerid, q2.eligibleCount, q2.seenCount, q2.deliveryCount"
                            + " FROM "
                            + "(SELECT gmt.callerid as callerid, Max(gmt.date) as date from group_messages"
                            + " gmt GROUP BY gmt.groupid) as q1"
                            + " INNER JOIN "
                            + "(SELECT st.callerid as callerid,et.eligibleCount as "
                            + "eligibleCount"
                            + ", SUM(CASE WHEN st.seen_time<>0 THEN 1" + " ELSE 0 END) as seenCount"
                            + ", SUM(CASE WHEN st.delivery_time<>0 THEN 1" + " ELSE 0 END) as deliveryCount"
                            + " from message_status_table st"
                            +" LEFT JOIN group_message_eligible_table"
                            + " et  on st.callerid=et.callerid "
                            + " group by st.callerid) as q2"
                            + " ON q1.callerid = q2.callerid";

                cursor = readDatabase.rawQuery(sql, null);
            } catch(Exception e){
                // Failures are logged and null is returned, so callers must handle a null cursor.
                logger.log(e.getLocalizedMessage());
            }
            return cursor;
        }
    }

}
