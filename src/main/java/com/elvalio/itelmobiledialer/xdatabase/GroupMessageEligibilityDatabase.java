/*
 * Keeps a static logger and read and write database handles; only writeDatabase is public, so code
 * outside the package can use it.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings ("ALL")
public final class GroupMessageEligibilityDatabase
{
    // Nothing in this class assigns these, so each stays null until set.
    static XLogger logger;
    static SQLiteDatabase readDatabase;
    public static SQLiteDatabase writeDatabase;

}
