/*
 * Static query and update helpers over a contacts table and the subscriber tables it is joined
 * with, grouped into nested classes for reads, favourite marking and deletion. Reads go through
 * readDatabase and writes through writeDatabase, and both handles must be assigned before any call
 * because nothing here opens them. Searches wrap the text as a "%text%" LIKE pattern, collapse
 * rows that share a processed number and sort by name with the LOCALIZED collation. Write helpers
 * fire an XUriChangeNotifier CONTACT change so observers reload, and any returned cursor belongs
 * to the caller, who must close it.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.storage.UserSession;

@SuppressWarnings("ALL")
public final class ContactsDatabase
{
    /**
     * Used in this file only by searchContacts, to log the message of a failed query.
     */
    static XLogger logger;
    /**
     * Read handle for every ContactQueries method; it is public while the write handle stays
     * package-private.
     */
    public static SQLiteDatabase readDatabase;
    /**
     * Write handle for FavouriteSetter and ContactRemover; if it is null, their calls throw inside
     * the try and they return -1.
     */
    static SQLiteDatabase writeDatabase;

    /**
     * TABLE CONTACTS
     */

    public static final class ContactQueries
    {
        /**
         * Returns a cursor already on its first row, or null when no contact has the key or the
         * query throws; an empty cursor is closed before null is returned. A null key is bound as
         * the text "null", because String.valueOf of a null reference yields that word.
         */
        public static Cursor getContactByLookupKey(String lookupKey)
        {
            String query = "SELECT * from contacts WHERE lookup_key=?";
            try
            {
                // The third argument is a cancellation signal, and null means the query cannot be
                // cancelled.
                Cursor c = readDatabase.rawQuery(query, new String[]{String.valueOf(lookupKey)}, null);
                if (c != null)
                {
                    if (c.moveToFirst())
                    {
                        return c;
                    }
                    c.close();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * True when some contact's processed_number equals the argument after it is run through
         * NetworkUtil.normalizeNumber with the user's country code. No match or any error gives
         * false, and the cursor is always closed.
         */
        public static boolean containsNumber(String processedNumber)
        {
            String selectQuery = "SELECT * FROM contacts WHERE processed_number = ?";
            String[] selectionArgs = {String.valueOf(NetworkUtil.normalizeNumber(processedNumber, UserSession.getCountryCode()))};

            Cursor cursor = null;
            try
            {
                cursor = readDatabase.rawQuery(selectQuery, selectionArgs);
                // moveToFirst succeeds only on a non-empty cursor, so the count check always
                // passes once it is reached; the finally block closes the cursor on the true
                // return too.
                if (cursor.moveToFirst())
                    if (cursor.getCount() > 0)
                    {
                        return true;
                    }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if(cursor != null){
                    cursor.close();
                }
            }
            return false;
        }

        /**
         * Despite the name, the text is matched against both contact name and number. The LEFT
         * JOIN from subscriber would keep subscribers with no contact, but the WHERE tests on
         * contacts.name and lookup_key drop them, so only subscribers that are also contacts come
         * back. For example, "55" becomes "%55%", and an empty string becomes "%%", which matches
         * every such row. Only SQLException is caught, so other exceptions reach the caller.
         */
        public static Cursor searchContactsByNumber(String searchText)
        {
            Cursor cursor = null;
            try
            {
                String selection = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
                String sqlSubscriberQuery = "SELECT contacts.name AS name, contacts.number AS number, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri from subscriber " +
                        "LEFT JOIN contacts ON subscriber.number = contacts.processed_number" + selection +
                        " GROUP BY contacts.processed_number ORDER BY contacts.name COLLATE LOCALIZED ASC";
                String pattern = "%" + searchText + "%";
                cursor = readDatabase.rawQuery(sqlSubscriberQuery, new String[]{pattern, pattern});
            } catch (SQLException s)
            {
                s.printStackTrace();
            }
            return cursor;
        }

        /**
         * Same filter and grouping as searchContactsByNumber, but joined from
         * subscriber_lookup_table, with lookup_key exposed as _id, the column name Android's
         * CursorAdapter requires. The cursor is returned unpositioned, or null after a caught
         * SQLException.
         */
        public static Cursor searchContactsTimed(String searchText)
        {
            Cursor cursor = null;
            try
            {
                Log.w("Tomas", "Time: " + System.currentTimeMillis());
                String selection = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?)"
                        + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
                String sqlQuery = "SELECT contacts.name AS name, contacts.number AS number, contacts.processed_number AS processed_number," +
                        " contacts.lookup_key AS _id, contacts.photo_uri AS photo_uri from subscriber_lookup_table " +
                        "LEFT JOIN contacts ON subscriber_lookup_table.number = contacts.processed_number"
                        + selection +
                        " GROUP BY contacts.processed_number ORDER BY contacts.name COLLATE LOCALIZED ASC";
                String pattern = "%" + searchText + "%";
                cursor = readDatabase.rawQuery(sqlQuery, new String[]{pattern, pattern});

                Log.w("Tomas", "Time: " + System.currentTimeMillis());
            } catch (SQLException s)
            {
                s.printStackTrace();
            }

            return cursor;
        }

        /**
         * Selects contacts whose processed number is absent from subscriber.number, the
         * counterpart of searchContactsByNumber, with the same LIKE filter. By SQL rules, a single
         * NULL in subscriber.number makes NOT IN yield NULL for every row, and the cursor is then
         * empty.
         */
        public static Cursor searchNonSubscriberContacts(String searchText)
        {
            Cursor cursor = null;
            try
            {
                String selection = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
                String sqlSubscriberQuery = "SELECT contacts.name AS name, contacts.processed_number AS processed_number," +
                        " contacts.number AS number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri from contacts"
                        + selection +
                        " AND processed_number NOT IN ( SELECT number from subscriber)"
                        + " GROUP BY contacts.processed_number ORDER BY contacts.name COLLATE LOCALIZED ASC";
                String pattern = "%" + searchText + "%";
                cursor = readDatabase.rawQuery(sqlSubscriberQuery, new String[]{pattern, pattern});
            } catch (SQLException s)
            {
                s.printStackTrace();
            }
            return cursor;
        }

        /**
         * Works like searchContactsByNumber, but also skips subscribers whose processed number is
         * in arguments, and groups by subscriber.number. Each exclusion is bound through its own ?
         * placeholder. For example, arguments {"a","b"} give " AND contacts.processed_number NOT
         * IN (?,?) " and the bound array [pattern, pattern, "a", "b"]; null or empty arguments add
         * no clause.
         */
        public static Cursor searchContactsExcluding(String query, String[] arguments)
        {
            String selection = "";
            String[] excluded = new String[0];
            if (arguments != null && arguments.length > 0)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(" NOT IN (");
                for (String str : arguments)
                {
                    sb.append("?,");
                }
                excluded = arguments;
                sb.deleteCharAt(sb.length() - 1);
                sb.append(") ");
                selection = " AND contacts.processed_number" + sb.toString();
            }

            Cursor cursor = null;
            try
            {
                String original_selection = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";

                String sqlSubscriberQuery = "SELECT contacts.name AS name, contacts.processed_number AS processed_number, contacts.lookup_key AS lookup_key, contacts.photo_uri AS photo_uri from subscriber " +
                        "LEFT JOIN contacts ON subscriber.number = contacts.processed_number"
                        + original_selection + selection
                        + " GROUP BY subscriber.number ORDER BY contacts.name COLLATE LOCALIZED ASC";

                String pattern = "%" + query + "%";
                // The two LIKE placeholders come first in the SQL text, so the pattern must fill
                // slots 0 and 1 and the exclusions follow from slot 2; a null element is bound as
                // the text "null".
                String[] selectionArgs = new String[2 + excluded.length];
                selectionArgs[0] = pattern;
                selectionArgs[1] = pattern;
                for (int i = 0; i < excluded.length; i++)
                {
                    selectionArgs[2 + i] = String.valueOf(excluded[i]);
                }
                cursor = readDatabase.rawQuery(sqlSubscriberQuery, selectionArgs);
            } catch (SQLException s)
            {
                s.printStackTrace();
            }
            return cursor;
        }

        /**
         * Searches the whole contacts table, not just subscribers, matching the text against name,
         * processed number and number, with no null checks on name or lookup key. Returns a cursor
         * on its first row, or null when nothing matches or the query throws.
         */
        public static Cursor searchContacts(String searchText)
        {
            Cursor cursor = null;

            String selection = " name like ? OR processed_number like ? OR number like ?";
            String pattern = "%" + searchText + "%";
            try
            {
                cursor = readDatabase.rawQuery("SELECT * FROM contacts where" + selection + " GROUP by processed_number  ORDER BY contacts.name COLLATE LOCALIZED ASC", new String[]{pattern, pattern, pattern});
            } catch (Exception e)
            {
                logger.log(e.getMessage());
            }
            return cursor == null || !cursor.moveToFirst() ? null : cursor;
        }
    }

    /**
     * MARK FAVOURITES
     */

    public static final class FavouriteSetter {
        /**
         * Sets is_favourite to 1 on every contact with this lookup key and returns how many rows
         * changed, or -1 if the update threw. The CONTACT notification fires after any update that
         * returns, even one that matched no row, unlike the remover methods below.
         */
        public static int markFavourite(String key)
        {
            ContentValues values = new ContentValues();
            values.put("is_favourite", 1);

            int row = -1;
            try
            {
                row = writeDatabase.update("contacts", values, "lookup_key=?", new String[]{key});
                XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return row;
        }
    }

    /**
     * DELETE CONTACTS / UNMARK FAVOURITES
     */

    public static final class ContactRemover {
        /**
         * Deletes all contacts with this lookup key and returns the deleted count, 0 when none
         * matched or -1 when the delete threw; observers are notified only when a row was removed.
         */
        public static int deleteContact(String key)
        {
            String where = "lookup_key = ?";
            int row = -1;
            try
            {
                row = writeDatabase.delete("contacts", where, new String[]{key});
                if (row > 0)
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return row;
        }

        /**
         * Mirror of markFavourite that writes is_favourite = 0, but it notifies only when some row
         * changed; -1 still means the update threw.
         */
        public static int unmarkFavourite(String key)
        {
            int row = -1;
            try
            {
                ContentValues values = new ContentValues();
                values.put("is_favourite", 0);
                row = writeDatabase.update("contacts", values, "lookup_key=?", new String[]{key});
                if (row > 0)
                    XUriChangeNotifier.notifyChange(XUriChangeNotifier.UriType.CONTACT);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return row;
        }
    }
}
