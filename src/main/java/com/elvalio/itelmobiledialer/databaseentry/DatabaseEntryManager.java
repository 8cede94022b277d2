/*
 * One static method resets the two holders of the open database, XDatabaseManager's databaseHelper
 * and then DataHelper's instance, closing and reopening each.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.Context;

import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

/**
 * Lifecycle of the account database as a whole, across both access layers.
 */
public final class DatabaseEntryManager
{
	/**
	 * Called once a backup restore has ended, whether it replaced the database file or not.
	 * Closes both open helpers and opens the file again, so that DataHelper and the xdatabase
	 * table classes read what is now on disk.
	 */
	public static void onRestoreFinished(Context context)
	{
		if (XDatabaseManager.databaseHelper != null)
		{
			XDatabaseManager.databaseHelper.close();
			// Nulled after closing, so nothing later finds the closed helper.
			XDatabaseManager.databaseHelper = null;
		}
		// Opens the database again through XDatabaseManager.
		XDatabaseManager.prepareForOperation(context);

		if (DataHelper.instance != null)
		{
			DataHelper.instance.dbHelper.close();
			// Closed and nulled, as above, so getInstance below builds a new instance.
			DataHelper.instance = null;
		}
		// The result is not used; the call is made so that the new instance exists at once.
		DataHelper.getInstance(context);
	}
}
