/*
 * Opens the per-session database once and hands its readable and writable handles, with a tagged
 * XLogger, to every table helper class, so all of them run against one helper. Other methods here
 * and in those helpers dereference the static handles, so prepareForOperation must succeed before
 * any of them is called. The nested classes group extra reads and writes by table; writes that
 * change data fire XUriChangeNotifier (and XReloader for blocks) so observers refresh. Reads
 * return cursors the caller must close, and some return null instead of an empty cursor.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.databaseentry.DatabaseHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.session.SessionInfo;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public final class XDatabaseManager {

	/**
	 * Also serves as the initialised flag: it stays null while the session is invalid, and nothing
	 * here resets it once set.
	 */
	public static DatabaseHelper databaseHelper;

	static ContentResolver contentResolver;

	/**
	 * Only the first call with a valid session does any work; later calls return at once, even
	 * with another context or database name, so the first session's database stays wired in.
	 */
	public static void prepareForOperation(Context context) {
		if (SessionInfo.isValid()) {
			if (databaseHelper == null) {
				databaseHelper = new DatabaseHelper(context, UserSession.getDatabaseName());
				AppLog.d("Database prepared : " + databaseHelper.getDatabaseName());
				contentResolver = context.getContentResolver();
				// Held softly, so XReloader cannot rely on the context surviving memory pressure.
				XReloader.contextReference = new SoftReference<>(context);
				XUriChangeNotifier.init();
				MessagesDatabase.readDatabase = databaseHelper.getReadableDatabase();
				MessagesDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				MessagesDatabase.logger = new XLogger("XDatabaseLog XMessage", XLogger.LogLevel.INFO);
				ContactsDatabase.readDatabase = databaseHelper.getReadableDatabase();
				ContactsDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				ContactsDatabase.logger = new XLogger("XDatabaseLog XContact", XLogger.LogLevel.INFO);
				GroupMessagesDatabase.readDatabase = databaseHelper.getReadableDatabase();
				GroupMessagesDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				GroupMessagesDatabase.logger = new XLogger("XDatabaseLog XGroupMessage", XLogger.LogLevel.INFO);
				GroupDatabase.readDatabase = databaseHelper.getReadableDatabase();
				GroupDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				GroupDatabase.logger = new XLogger("XDatabaseLog XGroup", XLogger.LogLevel.INFO);
				SubscriberDatabase.readDatabase = databaseHelper.getReadableDatabase();
				SubscriberDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				SubscriberDatabase.logger = new XLogger("XDatabaseLog XSubscriber", XLogger.LogLevel.INFO);
				CallLogDatabase.readDatabase = databaseHelper.getReadableDatabase();
				CallLogDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				CallLogDatabase.logger = new XLogger("XDatabaseLog XCallLog", XLogger.LogLevel.INFO);
				BlockDatabase.readDatabase = databaseHelper.getReadableDatabase();
				BlockDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				BlockDatabase.logger = new XLogger("XDatabaseLog XBlockContact", XLogger.LogLevel.INFO);
				LocationRequestDatabase.readDatabase = databaseHelper.getReadableDatabase();
				LocationRequestDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				LocationRequestDatabase.logger = new XLogger("XDatabaseLog XLocationRequest", XLogger.LogLevel.INFO);
				MessageHistoryTimeDatabase.readDatabase = databaseHelper.getReadableDatabase();
				MessageHistoryTimeDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				MessageHistoryTimeDatabase.logger = new XLogger("XDatabaseLog XMessageHistoryTime", XLogger.LogLevel.INFO);
				MessageStatusDatabase.readDatabase = databaseHelper.getReadableDatabase();
				MessageStatusDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				MessageStatusDatabase.logger = new XLogger("XDatabaseLog XMessageStatus", XLogger.LogLevel.INFO);
				GroupMessageEligibilityDatabase.readDatabase = databaseHelper.getReadableDatabase();
				GroupMessageEligibilityDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				GroupMessageEligibilityDatabase.logger = new XLogger("XDatabaseLog XGroupMessageEligibility", XLogger.LogLevel.INFO);
				GroupEligibilityDatabase.readDatabase = databaseHelper.getReadableDatabase();
				GroupEligibilityDatabase.writeDatabase = databaseHelper.getWritableDatabase();
				GroupEligibilityDatabase.logger = new XLogger("XDatabaseLog XComposite", XLogger.LogLevel.INFO);
				// Done last, after all handles are set; events sent before this point would fail.
				XDatabaseEvents.init(context);
			}
		} else {
			// With an invalid session every handle stays null and later database calls will throw.
			AppLog.d("prepareForOperation failed");
		}
	}

	public static final class CallLogs {

		public static final class CallLogStore{

			/**
			 * A null where clause removes every row of the log table; observers are notified only
			 * if the returned count is positive.
			 */
			public static int clearCallLog(){
				int deletedNumber = CallLogDatabase.writeDatabase.delete("log", null, null);
				if(deletedNumber > 0){
					XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
				}
				return deletedNumber;
			}
		}
	}
	public static final class Blocks {
		public static final class BlockListNotifier{
			/**
			 * Inserts each number as given, with no normalising; one failed insert is printed and
			 * skipped without stopping the rest. The reload and four notifications fire once for
			 * the whole batch, and only if at least one row went in.
			 */
			public static void insertBlocks(ArrayList<String> phones) {
				int result = 0;
				ContentValues cv;
				for (String phone : phones){
					try {
						cv = new ContentValues();
						cv.put("number", phone);
						// insert returns the new row id, or -1 on failure, so result counts the
						// rows that went in.
						if (BlockDatabase.writeDatabase.insert("block", null, cv) != -1)
							result++;
					} catch(Exception e){
						e.printStackTrace();
					}
				}
				if(result > 0){
					XReloader.reload(XReloader.ReloadType.BLOCKED_CONTACT_DATA);
					XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.BLOCK);
					XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
					XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
					XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CALL_LOG);
				}
			}
		}
	}

	public static final class LocationRequestQueries {
		public static final class LocationRequestExpiry {

			/**
			 * Returns the expiry stored for the number's first matching row, or -1 when none
			 * exists.
			 */
			public static long getExpireTime(String number) {
				Cursor cursor = LocationRequestDatabase.readDatabase.query("location_request_table", null,
						"number=?", new String[] { number }, null, null, null);
				long expire_time = -1;
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
					expire_time = cursor.getLong(cursor
							.getColumnIndex("location_request_expire_time"));
					cursor.close();
				}
				return expire_time;
			}
		}
	}

	public static final class MessageHistoryQueries {
		public static final class MessageHistoryInserter{
			/**
			 * The number is normalised first so it is stored in one form. CONFLICT_REPLACE means a
			 * row clashing on a unique constraint is replaced, refreshing its time instead of
			 * failing; returns the row id, or -1 on failure.
			 */
			public static long insertHistory(String number){
				number = NetworkUtil.normalizeNumber(number);
				ContentValues values = new ContentValues();
				values.put("number",     number);
				values.put("time",       System.currentTimeMillis());
				
				long result = MessageHistoryTimeDatabase.writeDatabase.insertWithOnConflict("message_history_time_table",
										null,
										values,
										SQLiteDatabase.CONFLICT_REPLACE);
				return result;
			}
		}
	}

	public static final class ContactInQueries {
		public static final class NewSignupQuery{
			/**
			 * Returns null for an empty array, since "IN ()" is not valid SQL. Example:
			 * {"+100","+200"} gives WHERE processed_number IN ('+100','+200' ) GROUP BY
			 * processed_number, one row per number.
			 */
			public static Cursor getContactsByNumbers(String[] processedNumbers) {
				if (processedNumbers.length == 0)
					return null;
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(" IN (");
				for (String num : processedNumbers) {
					// quotes are doubled so a number cannot break out of the SQL string literal
					stringBuilder.append("'").append(String.valueOf(num).replace("'", "''")).append("',");
				}
				// Removes the comma after the last literal; the array is non-empty here.
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				stringBuilder.append(" ) " );

				final String sql = "SELECT * " +
						"FROM contacts " +
						"WHERE processed_number" + stringBuilder.toString()
						+ " GROUP BY processed_number";

				Cursor cursor = ContactsDatabase.readDatabase.rawQuery(sql, null, null);

				// The cursor goes back already on its first row, so callers should read that row
				// before calling moveToNext; no match gives null.
				if (cursor != null && cursor.moveToFirst())
					return cursor;
				else
					return null;
			}
		}
	}

	public static final class GroupMessageDao {
		public static final class GroupMessageInserter {
			/**
			 * Writes a placeholder row with empty content and the Dummy mime type under the group
			 * at the given date, unless messageExists already finds an entry built the same way.
			 */
			public static void insertGroupMessage(final String groupid, final long date) {

				FileQueueEntry entry = new FileQueueEntry();
				entry.timestamp = date;
				entry.number = "";
				entry.groupId = groupid;
				entry.quotePreviewContent = MimeType.Dummy.toString();
				entry.messageType = 0;
				entry.notification = (short) 0;
				entry.content = "";
				
				if(GroupMessagesDatabase.GroupMessageQueries.messageExists(entry))
				{
					AppLog.d("already entered");
				}
				else
				{
					try {
						ContentValues values = new ContentValues();
						values.put("number", entry.number);
						values.put("date", entry.timestamp);
						values.put("notification", entry.notification);
						values.put("messagecontent", entry.content);
						values.put("messagetype", entry.messageType);
						values.put("callerid", entry.callId);
						values.put("groupid", entry.groupId);
						values.put("deliverystatus", entry.deliveryStatus);
						values.put("received", System.currentTimeMillis());
						values.put("mime_type", entry.quotePreviewContent);
						if (!TextUtils.isEmpty(entry.filePath))
							values.put("filepath", entry.filePath);

						// replace inserts, or overwrites a row that clashes on a unique
						// constraint, and returns the row id or -1; the message and subscriber
						// notifications fire either way.
						long id = GroupMessagesDatabase.writeDatabase.replace("group_messages", null, values);
						GroupMessagesDatabase.logger.log("message inserted " + id);

						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
						XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
					} catch (Exception e) {
						AppLog.d(e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			}
		}

		public static final class GroupMessageLookups{
			public static ArrayList<String> getGroupIdsWithMessages() {
				// Distinct group ids that have at least one message of type 0 or 1; an empty list
				// when none.
				Cursor cursor = GroupMessagesDatabase.readDatabase.query(true, "group_messages",
						new String[]{"groupid"},
						"messagetype IN (0,1)", null, null, null, null, null);
				ArrayList<String> messageCallerID = new ArrayList<String>();
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
					do {
						messageCallerID.add(cursor.getString(cursor.getColumnIndex("groupid")));
					} while (cursor.moveToNext());
					cursor.close();
				}

				return messageCallerID;
			}

			/**
			 * Distinct rows whose callerid is in the list, oldest date first; the caller owns and
			 * closes the cursor.
			 */
			public static Cursor getGroupMessagesForCallers(ArrayList<String> callerIDs) {
				String groupsInClause = InClauseBuilder.buildInClause(callerIDs);
				Cursor cursor = GroupMessagesDatabase.readDatabase.query(true, "group_messages", null,
						"callerid " + groupsInClause, null, null, null, "date", null);
				return cursor;
			}

			/**
			 * MAX yields one row even when the group has no messages, so -1 is returned only if no
			 * row comes back at all.
			 */
			public static long getLastGroupMessageDate(String groupId) {
				final String sql = "SELECT MAX(date) as lastMessageDate " +
						"FROM group_messages " +
						"WHERE groupid =?";
				Cursor cursor = GroupMessagesDatabase.readDatabase.rawQuery(sql, new String[]{String.valueOf(groupId)});
				long date = -1;
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
					date = cursor.getLong(cursor.getColumnIndex("lastMessageDate"));
					cursor.close();
				}
				return date;
			}
		}
	}

	public static final class GroupListQueries {
		public static final class GroupIdQuery{
			/**
			 * Distinct group ids from the group table; an empty list when there are none.
			 */
			public static ArrayList<String> getGroupIds() {
				ArrayList<String> groupIdList = new ArrayList<String>();
				Cursor cursor = GroupDatabase.readDatabase.query(true, "group_table",
						new String[]{"groupid"},
						null, null, null, null, null, null);

				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
					do {
						groupIdList.add(cursor.getString(cursor.getColumnIndex("groupid")));
					} while (cursor.moveToNext());
					cursor.close();
				}

				return groupIdList;
			}
		}
	}

	public static final class MessageDao {
		public static final class MessageInserter{
						/**
						 * Same placeholder pattern as insertGroupMessage, keyed by number in the
						 * one-to-one messages table: the row is written only when messageExists
						 * finds no match.
						 */
						public static void insertMessage(String number, long date) {

							FileQueueEntry entry = new FileQueueEntry();
							entry.timestamp = date;
							entry.number = number;
							entry.quotePreviewContent = MimeType.Dummy.toString();
							entry.messageType = 0;
							entry.notification = (short) 0;
							entry.content = "";
							
							if(!MessagesDatabase.MessageQueries.messageExists(entry))
							{
								try {
									ContentValues values = new ContentValues();
									values.put("number", entry.number);
									values.put("date", entry.timestamp);
									values.put("notification", entry.notification);
									values.put("messagecontent", entry.content);
									values.put("messagetype", entry.messageType);
									values.put("callerid", entry.callId);
									values.put("deliverystatus", entry.deliveryStatus);
									values.put("received", System.currentTimeMillis());
									values.put("mime_type", entry.quotePreviewContent);
									if (!TextUtils.isEmpty(entry.filePath))
										values.put("filepath", entry.filePath);

									long id = MessagesDatabase.writeDatabase.replace("messages", null, values);
									MessagesDatabase.logger.log("message inserted " + id);

									XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.MESSAGE);
									XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.SUBSCRIBER);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

		public static final class MessageLookups{

			/**
			 * Distinct numbers with at least one message of type 0 or 1; an empty list when none.
			 */
			public static ArrayList<String> getMessageNumbers() {
				Cursor cursor = MessagesDatabase.readDatabase.query(true, "messages",
						new String[]{"number"},
						"messagetype IN (0,1)", null, null, null, null, null);
				ArrayList<String> messageCallerID = new ArrayList<String>();
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
					do {
						messageCallerID.add(cursor.getString(cursor.getColumnIndex("number")));
					} while (cursor.moveToNext());
					cursor.close();
				}

				return messageCallerID;
			}

			public static Cursor getMessagesForCallers(ArrayList<String> callerIDs) {
				String callersInClause = InClauseBuilder.buildInClause(callerIDs);
				Cursor cursor = MessagesDatabase.readDatabase.query(true, "messages", null,
						"callerid " + callersInClause, null, null, null, "date", null);
				return cursor;
			}

			/**
			 * As with the group version, MAX returns a row even for an unknown number, so -1
			 * appears only when no row comes back.
			 */
			public static long getLastMessageDate(String number) {
				final String sql = "SELECT MAX(date) as lastMessageDate " +
						"FROM messages " +
						"WHERE number =?";
				Cursor cursor = MessagesDatabase.readDatabase.rawQuery(sql, new String[]{String.valueOf(number)});
				long date = -1;
				if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
					date = cursor.getLong(cursor.getColumnIndex("lastMessageDate"));
					cursor.close();
				}
				return date;
			}
		}
	}

	public static final class SubscriberMaintenance {
		public static final class SubscriberDeleter {

			/**
			 * "1=1" matches every row, so the whole table is emptied; no change notification is
			 * sent.
			 */
			public static void deleteAllSubscribers() {
				SubscriberDatabase.writeDatabase.delete("subscriber", "1=1", null);
			}
		}
	}

	public static final class MessageStatusQueries {
		public static final class MessageStatusQuery {
			/**
			 * Returns a cursor already on its first row, or null when the caller has no status
			 * rows.
			 */
			public static Cursor getStatusByCaller(String callerId) {
				Cursor cursor = MessageStatusDatabase.readDatabase.query("message_status_table", null, "callerid=?", new String[]{callerId}, null, null, null);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
					return cursor;

				return null;
			}
		}
	}

	public static final class MessageUnionQueries {
		public static final class MessageUnionQuery {

			/**
			 * Both select lists give the same seventeen columns in the same order, with null
			 * standing in for groupid on one-to-one messages, so UNION can merge them. UNION also
			 * drops fully identical rows, and without ORDER BY the row order is not fixed.
			 */
			public static Cursor getMessageUnionByCaller(String caller){
				final String MESSAGE_FIELDS = "   _id, callerid, number,null as groupid, ocid, qcid, quote_preview_content,"
						+ " quote_from_user, quote_file_path, mime_type, received, date, messagecontent as content,"
						+ " deliverystatus, messagetype, filepath, editcount";

				final String GROUPMESSAGE_FIELDS = "_id, callerid, number, groupid,        ocid, qcid, quote_preview_content,"
						+ " quote_from_user, quote_file_path, mime_type, received, date, messagecontent as content,"
						+ " deliverystatus, messagetype, filepath, editcount";

				final String sql = "SELECT " + MESSAGE_FIELDS + " FROM messages where callerid =?"
						+" UNION "
						+ "SELECT " + GROUPMESSAGE_FIELDS + " FROM group_messages where callerid =?";
				Cursor cursor = GroupEligibilityDatabase.readDatabase.rawQuery(sql,
						new String[]{String.valueOf(caller), String.valueOf(caller)});
				return cursor;
			}
		}
	}
}
