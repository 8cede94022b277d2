/*
 * Holds static handles shared within the package, a logger and read and write SQLiteDatabase
 * instances; it has no methods of its own.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

final class GroupDatabase {
    /**
     * Nothing in this class assigns these, so each stays null until set.
     */
    static XLogger logger;

    static SQLiteDatabase readDatabase;

    static SQLiteDatabase writeDatabase;

}
