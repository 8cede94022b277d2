/*
 * A static logger and read and write database handles; only the write handle can be reached from
 * outside the package.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

public final class LocationRequestDatabase
{
    /**
     * Nothing in this class assigns these, so each stays null until set.
     */
    static XLogger logger;
    static SQLiteDatabase readDatabase;
    public static SQLiteDatabase writeDatabase;
}
