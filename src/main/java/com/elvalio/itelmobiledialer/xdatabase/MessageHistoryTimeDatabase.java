/*
 * A static logger and read and write database handles, all package-private and with no methods, so
 * only package code can reach them.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

public final class MessageHistoryTimeDatabase {

    /**
     * Nothing in this class assigns these, so each stays null until set.
     */
    static XLogger logger;

    static SQLiteDatabase readDatabase;

    static SQLiteDatabase writeDatabase;

}
