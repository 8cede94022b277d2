/*
 * Opens the app's SQLite database and builds its schema by replaying numbered migration steps. The
 * constructor fixes the target version at 16. SQLiteOpenHelper calls onCreate for an empty
 * database, and onCreate hands off to onUpgrade starting from 0; for an older stored version it
 * calls onUpgrade directly. onUpgrade advances one version at a time, runs the matching switch
 * case and records each step with setVersion, so fresh installs and upgraded databases end with
 * the same schema. clearAllTables empties the rows of a fixed set of tables without dropping any
 * of them.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public final class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Name handed to the superclass, kept so getDatabaseName can return it on platforms before API
	 * 14.
	 */
	private  String databaseName;
	private String logTag = "DataBaseOpenHelper";
	/**
	 * Target schema version used by onCreate and in the logs; keep it equal to the literal 16
	 * passed to the superclass so that a fresh install replays exactly the steps an upgrade
	 * reaches.
	 */
	private int dbVersion = 16;
	
	public DatabaseHelper(Context context, String databaseName)
	{
		// The null factory selects the default cursor; 16 is the version the helper compares with
		// the stored one to choose between onCreate and onUpgrade.
		super(context, databaseName, null, 16);
		this.databaseName = databaseName;
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		Log.i(logTag, "onCreate: newVersion: "+dbVersion);
		// SQLiteOpenHelper calls onCreate only for a database at version 0, so this check holds
		// and the whole schema is built by replaying steps 1 to 16 through onUpgrade.
		if (db.getVersion() == 0)
		{
			Log.i(logTag, "onCreate user is using a very old version... he needs to upgrade to the latest version");
			onUpgrade(db, 0, dbVersion);
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(logTag, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
		// Only forward migrations run; an equal or lower newVersion leaves the schema untouched.
		if (newVersion > oldVersion)
		{
			while (oldVersion < newVersion)
			{
				// The counter is incremented before the switch, so each pass applies the step that
				// reaches the new value: going from 13 to 16 runs cases 14, 15 and 16 in that
				// order and never runs case 13 again.
				oldVersion++;
				switch (oldVersion)
				{
					// Versions without a case, such as anything above 16, change nothing but are
					// still recorded by setVersion below.
					default:
						break;

					// Step 1 creates the base tables; later steps alter log, messages,
					// group_messages, subscriber and group_table, so those tables must already
					// exist, which is why the steps run in order.
					case 1:
					{
						Log.i(logTag, "migrating to version 1");
						// number, type, date and duration are not null and have no default, so
						// every insert into log must supply them.
						db.execSQL("CREATE TABLE if not exists log (_id integer primary key autoincrement," +
								"number text not null," + "type integer not null," + "call_type integer default 0," +
								"call_rate real default 0.0," + "is_video_call integer default 0," +
								"date integer not null," + "duration integer not null)");
						
						// messages is keyed by callerid, so a second row with the same callerid
						// violates the primary key.
						db.execSQL("CREATE TABLE if not exists messages(callerid text primary key, " +
								"_id integer default 100, " +
								"filepath text default null, " +
								"number text not null, " +
								"messagetype integer not null default 2, " +
								"deliverystatus integer not null default 1, " +
								"date integer not null, " +
								"messagecontent text not null, " +
								"notification integer, " +
								"received integer not null, " +
								"editcount integer default 0, " +
								"futuresendtime integer default 0, " +
								"seentime integer default 0)");
						
						db.execSQL("CREATE TABLE if not exists group_table(" +
								"groupid text primary key, " +
								"groupname text, " +
								"number text not null, " +
								"creator integer default 0, " +
								"member integer default 1, " +
								"creator_number text default '', " +
								"group_type integer default 1)");
						
						// group_messages mirrors messages and adds a not-null groupid; later steps
						// add each new column to both tables together.
						db.execSQL("CREATE TABLE if not exists group_messages (" +
								"callerid text primary key, " +
								"_id integer default 100, " +
								"filepath text default null, " +
								"groupid text not null, " +
								"number text not null, " +
								"messagetype integer not null default 2, " +
								"deliverystatus integer not null default 1, " +
								"date integer not null, " +
								"messagecontent text not null, " +
								"notification integer, " +
								"received integer not null, " +
								"editcount integer default 0, " +
								"futuresendtime integer default 0, " +
								"seentime integer default 0)");
						
	
						db.execSQL("CREATE TABLE if not exists recharge_table( " +
								"_id integer primary key autoincrement, " +
								"amount text not null, " +
								"currency_code text not null, " +
								"transaction_id text not null, " +
								"payment_method text not null, " +
								"status integer not null, " +
								"refund_text text )");

						db.execSQL("CREATE TABLE if not exists sms_log (" +
								"_id integer primary key autoincrement," +
								"number text not null," + "date integer not null," +
								"content text not null," + "type integer not null)");

						// subscriber is keyed by number; presencestate defaults to 4 and
						// isfavourite to 0.
						db.execSQL("CREATE TABLE if not exists subscriber(" +
								"_id integer, " +
								"number text primary key not null, " +
								"name text, " +
								"lookup_key text not null, " +
								"presencestate integer not null default 4, " +
								"presencenote text, " + 
								"subscriberimagehash text, " + 
								"last_online_time integer default 0, " +
								"isfavourite integer not null default 0)");						
						
						// lookup_key is unique here, so no two rows can share a lookup key, while
						// a number may repeat.
						db.execSQL("CREATE TABLE if not exists subscriber_lookup_table(" +
								" _id integer primary key autoincrement," +
								" number text not null," +
								" lookup_key text unique" +
								" )");

						db.execSQL("CREATE TABLE if not exists topuplog (" +
								"_id integer primary key autoincrement," +
								"topupid integer not null," +
								"number text not null," + "amount text not null default 0," +
								"status integer not null," +
								"date integer not null" +
								")");
						break;
					}
					// Step 2 adds the contacts table and gives log a processed_number column that
					// defaults to an empty string.
					case 2:
					{
						Log.i(logTag, "migrating to version 2");
						db.execSQL("create table if not exists contacts(" +
								"_id integer primary key autoincrement," +
								" number text not null," +
								" name text," +
								" lookup_key text not null," +
								" contact_id text not null," +
								" photo_uri text default null," +
								" processed_number text ," +
								" is_favourite integer" +
								")");

						// ADD COLUMN applies the default to rows that are already present, so old
						// call records read '' here rather than null.
						db.execSQL("ALTER TABLE log ADD COLUMN processed_number text default '';");
						break;
					}
					case 3:
					{
						Log.i(logTag, "migrating to version 3");
						db.execSQL("ALTER TABLE messages ADD COLUMN query_id text default null;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN query_id text default null;");
						break;
					}
					case 4:
					{
						Log.i(logTag, "migrating to version 4");
						// Every package field is stored as text; step 5 adds package_type and
						// unused_minutes to this table.
						db.execSQL("create table if not exists subscribed_packages(_id integer primary key autoincrement, " +
								"package_id text , " +
								"package_name text , " +
								"package_value text, " +
								"package_activation_time text, " +
								"package_deactivation_time text," +
								" group_id text," +
								" thumbnail text," +
								" valid_till text," +
								" subtitle text , " +
								"unused_balance text , " +
								"available_minutes text)");

						break;
					}
					case 5:
					{
						Log.i(logTag, "migrating to version 5");
						db.execSQL("ALTER TABLE subscribed_packages ADD COLUMN package_type text;");
						db.execSQL("ALTER TABLE subscribed_packages ADD COLUMN unused_minutes text;");
						break;
					}
					case 6:
					{
						Log.i(logTag, "migrating to version 6");
						// block is keyed by number, so each number appears at most once; _id
						// defaults to 1 for every row.
						db.execSQL("create table if not exists block(_id integer default 1, number text primary key not null)");
						break;
					}
					case 7:
					{
						Log.i(logTag, "migrating to version 7");
						db.execSQL("ALTER TABLE log ADD COLUMN record_file_path text;");
						db.execSQL("ALTER TABLE messages ADD COLUMN mime_type text default 'Unknown';");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN mime_type text default 'Unknown';");
						break;
					}
					case 8:
					{
						Log.i(logTag, "migrating to version 8");
						db.execSQL("create table if not exists location_request_table( " +
								"number text primary key not null," +
								"location_request_expire_time integer not null " +
								")");
						break;
					}
					case 9:
					{
						Log.i(logTag, "migrating to version 9");
						db.execSQL("create table if not exists message_history_time_table( " +
								"number text primary key not null," +
								"time integer not null " +
								")");
						break;
					}
					case 10:
					{
						Log.i(logTag, "migrating to version 10");
						// The composite key keeps one status row per message and recipient; a
						// message seen by three members has three rows sharing its callerid.
						db.execSQL("create table if not exists message_status_table( " +
								"callerid text not null, " +
								"number text not null," +
								"delivery_time integer default 0," +
								"seen_time integer default 0," +
								"PRIMARY KEY (callerid, number) " +
								")");
						break;
					}
					case 11:
						// Steps 11 and 12 add key columns with empty-string defaults, so rows
						// created before them read '' instead of null.
						db.execSQL("ALTER TABLE subscriber ADD COLUMN buddy_public_key text default '';");
						db.execSQL("ALTER TABLE subscriber ADD COLUMN buddy_seed text default '';");
						break;
					case 12:
						db.execSQL("ALTER TABLE group_table ADD COLUMN buddy_public_key text default '';");
						db.execSQL("ALTER TABLE group_table ADD COLUMN buddy_seed text default '';");
						db.execSQL("ALTER TABLE group_table ADD COLUMN group_private_key text default '';");
						db.execSQL("ALTER TABLE group_table ADD COLUMN is_encrypted_group integer default 0;");

						// Existing rows get is_decrypted 1 and is_encrypted 0, so older messages
						// read as plain messages that are already readable.
						db.execSQL("ALTER TABLE messages ADD COLUMN is_decrypted integer default 1;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN is_decrypted integer default 1;");

						db.execSQL("ALTER TABLE messages ADD COLUMN is_encrypted integer default 0;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN is_encrypted integer default 0;");

						// The index is created without if not exists, so it depends on step 12
						// running only once per database, which the version recorded after each
						// step provides.
						db.execSQL("CREATE INDEX number_subscriber ON subscriber(number);");
						break;
					case 13:
					{
						Log.i(logTag, "migrating to version 13");
						db.execSQL("create table if not exists group_message_eligible_table( " +
								"callerid text primary key not null, " +
								" groupid text not null, " +
								" eligibleCount integer default 0" +
								")");
						break;
					}
					case 14:
					{
						Log.i(logTag, "migrating to version 14");
						db.execSQL("ALTER TABLE messages ADD COLUMN ocid text default null;");
						db.execSQL("ALTER TABLE messages ADD COLUMN qcid text default null;");
						db.execSQL("ALTER TABLE messages ADD COLUMN quote_preview_content text default null;");
						db.execSQL("ALTER TABLE messages ADD COLUMN quote_from_user text default null;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN ocid text default null;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN qcid text default null;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN quote_preview_content text default null;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN quote_from_user text default null;");
						break;
					}
					case 15:
					{
						Log.i(logTag, "migrating to version 15");
						db.execSQL("ALTER TABLE messages ADD COLUMN quote_file_path text default null;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN quote_file_path text default null;");
						break;
					}
					case 16:
					{
						Log.i(logTag, "migrating to version 16");
						db.execSQL("ALTER TABLE messages ADD COLUMN is_emo_only integer default 0;");
						db.execSQL("ALTER TABLE group_messages ADD COLUMN is_emo_only integer default 0;");
						break;
					}
				}
				// Records each step as soon as it has run, so the stored version names the last
				// step that was applied.
				db.setVersion(oldVersion);
			}
		}
	}
	
	/**
	 * Deletes every row from twelve tables but keeps their structure. Any exception is printed and
	 * swallowed, so the statements after a failing one do not run and the caller is not told.
	 */
	public static void clearAllTables(SQLiteDatabase db)
	{
		try
		{
			// where 1=1 matches every row, so the statement empties the table.
			db.execSQL("DELETE FROM log where 1=1;");
			db.execSQL("DELETE FROM sms_log where 1=1;");
			db.execSQL("DELETE FROM subscriber where 1=1;");
			db.execSQL("DELETE FROM messages where 1=1;");
			db.execSQL("DELETE FROM group_messages where 1=1;");
			db.execSQL("DELETE FROM subscriber_lookup_table where 1=1;");
			db.execSQL("DELETE FROM group_table where 1=1;");
			db.execSQL("DELETE FROM topuplog where 1=1;");
			db.execSQL("DELETE FROM recharge_table where 1=1;");
			db.execSQL("DELETE FROM subscribed_packages where 1=1;");
			db.execSQL("DELETE FROM group_message_eligible_table where 1=1;");
			db.execSQL("DELETE FROM message_status_table where 1=1;");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi") @Override
	public final String getDatabaseName()
	{
		// SQLiteOpenHelper.getDatabaseName exists from API 14 on; older devices fall back to the
		// name stored by the constructor.
		if (Build.VERSION.SDK_INT >= 14)
		{
			return super.getDatabaseName();
		}
		else
		{
			return databaseName;
		}
	}

	@Override
	protected final void finalize() throws Throwable
	{
		// Closes the helper's open database when the object is garbage-collected, then lets the
		// superclass finalizer run.
		close();
		
		super.finalize();
	}
}
