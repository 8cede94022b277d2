package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.e2eencryption.EncryptionKeys;
import com.elvalio.itelmobiledialer.ims.GroupInfo;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonChecker;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppStateUtil;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeHelper;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.GroupMessageEligibilityDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Final with a private constructor, so instances come only from prepare, recreate or getInstance.
 */
public final class DataHelper {

    /**
     * Within this class the URIs serve only as keys passed to notifyChange, telling observers
     * registered on them that the matching rows changed.
     */
    public final static Uri LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/log");
    public final static Uri SMS_LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/sms_log");
    public final static Uri SUBSCRIBER_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/subscriber");
    public final static Uri MESSAGES_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/messages");
    public final static Uri MESSAGES_HISTORY_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/messages_history");
    public final static Uri TOPUP_LOG_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/topuplog");
    public final static Uri RECHARGE_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/recharge_table");
    public final static Uri CONTACTS_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/contacts");
    public final static Uri BLOCK_URI = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/block");

    /**
     * Null until prepare or recreate builds an instance; prepare needs a logged-in session, so
     * getInstance can keep returning null while no user is logged in.
     */
    public static DataHelper instance = null;
    /**
     * Application context taken from the constructor argument; it is used for the content
     * resolver, starting services and reading preferences.
     */
    public Context appContext;
    public DatabaseHelper dbHelper;

    /**
     * Both handles are opened once in the constructor and reused by most methods; a few methods
     * call dbHelper.getReadableDatabase() again instead.
     */
    public SQLiteDatabase readableDatabase;
    public SQLiteDatabase writableDatabase;

    /**
     * Opens the database under the name UserSession gives at this moment, then sets every
     * subscriber's presence state to 4 through resetPresenceStates, so presence read after startup
     * starts from that value until something updates it.
     */
    private DataHelper(final Context context) {
        appContext = context.getApplicationContext();
        dbHelper = new DatabaseHelper(context,
                UserSession.getDatabaseName());

        AppLog.d("datahelper ready : " + dbHelper.getDatabaseName());

        readableDatabase = dbHelper.getReadableDatabase();
        writableDatabase = dbHelper.getWritableDatabase();

        resetPresenceStates();
    }

    /**
     * Builds the instance only when UserSession reports a login; otherwise instance keeps its old
     * value, which is null on first use.
     */
    public static void prepare(Context context) {
        if (UserSession.isLoggedIn()) {
            instance = new DataHelper(context);
        } else {
            AppLog.d("datahelper failed to prepare");
        }
    }

    /**
     * Replaces the shared instance unconditionally, even without a login, opening whichever
     * database UserSession names now; references taken earlier keep the previous object and its
     * handles.
     */
    public static synchronized DataHelper recreate(Context context) {
        instance = new DataHelper(context);
        return instance;
    }

    /**
     * Calls prepare lazily on first use; the result can still be null when no user is logged in.
     */
    public static DataHelper getInstance(Context context) {
        if (instance == null) {
            prepare(context);
        }

        return instance;
    }

    // Maps a send result (0 = delivered, 1 = failed, 2 or other = pending) to a delivery status.
    public void updateDeliveryResult(String callerId, int result) {
        int deliveryStatus = 100;
        if (result != 2) {
            if (result == 1) {
                deliveryStatus = 404;
            } else if (result == 0) {
                deliveryStatus = 200;
            }
        }
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);
            // Observers are notified only when at least one row with this caller id was updated;
            // an unknown caller id changes nothing and notifies no one.
            if (writableDatabase.update("messages", values, "callerid = ?", new String[]{callerId}) > 0) {
                this.appContext.getContentResolver().notifyChange(SMS_LOG_URI, null);
                this.appContext.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first messages row with this caller id and fills only content, number and
     * callerId; returns null when no row matches or the query throws.
     */
    public MessageInfo getMessageInfo(String callerId) {
        try {
            Cursor cursor = readableDatabase.query("messages", null, "callerid = ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                messageInfo.number = cursor.getString(cursor.getColumnIndex("number"));
                messageInfo.callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                cursor.close();
                return messageInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns subscribers ordered by presence state ascending, then by name ignoring case; the
     * caller must close the cursor, and null comes back if the query throws.
     */
    public Cursor getSubscribers() {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // getCount forces the lazy SQLite cursor to run the query now, on this thread, instead
            // of when the caller first reads it.
            if (cursor != null)
                cursor.getCount();
        }
        return cursor;
    }

    /**
     * Substring match on number or name: searchText 55 matches both 0155 and 5523. The text is
     * bound as a parameter, yet percent and underscore characters inside it still act as LIKE
     * wildcards.
     */
    public Cursor searchSubscribers(String searchText) {
        Cursor cursor = null;
        try {
            cursor = readableDatabase.rawQuery("SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber where subscriber.number like '%' || ? || '%' OR subscriber.name like '%' || ? || '%' ORDER BY presencestate ASC, name COLLATE NOCASE ASC",
                    new String[]{searchText, searchText});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.getCount();
        }
        return cursor;
    }

    /**
     * For each stored subscriber, re-reads contact id, display name and lookup key from the phone
     * contacts and writes them back, matched by number. A contact with no name stores an empty
     * string. Observers are notified after every row, so ten subscribers give ten pairs of
     * notifications.
     */
    public void refreshSubscriberContacts() {
        Cursor cursor = getSubscribers();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String contactName = ContactUtil.getContactName(appContext, number);
                if (name != null) {
                    name.equalsIgnoreCase(contactName);
                }
                // Each subscriber is updated in its own try, so a failure on one row does not stop
                // the rows after it.
                try {
                    ContentValues values = new ContentValues();
                    values.put("_id", ContactUtil.getContactId(appContext, number));
                    String newName = ContactUtil.getContactName(appContext, number);
                    if (newName == null)
                        newName = "";
                    values.put("name", newName);
                    values.put("lookup_key", ContactUtil.getLookupKey(appContext, number));
                    writableDatabase.update("subscriber", values, "number = ?", new String[]{number});
                    this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
                    this.appContext.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Returns every stored number in query order, or an empty list when the table is empty or the
     * query fails; index 1 is the number column of the two selected.
     */
    public ArrayList<String> getSubscriberNumbers() {
        Cursor cursor = null;
        ArrayList<String> numbers = new ArrayList<>();
        try {
            cursor = readableDatabase.rawQuery("SELECT _id, number from subscriber", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    numbers.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", "getSubsciberNumbers: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return numbers;
    }

    /**
     * True when subscriber_lookup_table already holds this lookup key; false when it does not or
     * when the query throws. createSubscriber uses it so one lookup key is inserted only once.
     */
    private boolean hasSubscriberLookup(String key) {
        boolean hasLookup = false;

        Cursor cursor = null;
        try {
            String selection = "lookup_key = ?";
            cursor = readableDatabase.query("subscriber_lookup_table", new String[]{"lookup_key"}, selection,
                    new String[]{key}, null, null, null);
            if (cursor != null) {
                hasLookup = cursor.getCount() > 0;
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasLookup;
    }

    /**
     * Exact match on the number as given, without normalizing or stripping prefixes, so +15550100
     * and 15550100 count as different numbers here.
     */
    public boolean hasSubscriber(String number) {
        boolean hasNumber = false;
        String columns[] = {"number"};
        String selection = "number = ?";
        String selectionArgs[] = {number};
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("subscriber", columns, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                hasNumber = cursor.getCount() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasNumber;
    }

    /**
     * Like hasSubscriber, but the input goes through NetworkUtil.normalizeNumber first, so the
     * stored number must equal the normalized form.
     */
    private boolean isSubscriberPresent(String telephoneNumber) {
        boolean subscriberPresent = false;
        Cursor cursor = null;
        try {
            String[] columns = {"_id"};
            String selection = "number =?";
            String[] selectionArgs = {NetworkUtil.normalizeNumber(telephoneNumber)};
            cursor = readableDatabase.query("subscriber", columns, selection, selectionArgs, null, null, null);
            if (cursor != null)
                subscriberPresent = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subscriberPresent;
    }

    /**
     * Needs both the phone-contact lookup key of the stripped number and a stored number that ends
     * with that stripped number. Example: +8801711 is stripped to 8801711, which matches stored
     * 8801711 or 08801711 only when that row's lookup_key equals the contact's key.
     */
    public boolean isSubscriberWithLookupKey(String telephoneNumber) {
        boolean subscriberPresent = false;
        Cursor cursor = null;
        String lookupKey = ContactUtil.getLookupKey(appContext, stripPrefix(telephoneNumber));
        try {
            String[] columns = {"_id"};
            String selection = "lookup_key = ? and number like '%' || ?";
            String[] selectionArgs = {lookupKey, stripPrefix(telephoneNumber)};
            cursor = readableDatabase.query("subscriber", columns, selection, selectionArgs, null, null, null);
            if (cursor != null)
                subscriberPresent = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subscriberPresent;
    }

    /**
     * Resolves a dialled number to the stored subscriber form using the same lookup-key and suffix
     * test as isSubscriberWithLookupKey. When no row matches, the stripped input is returned, so
     * the result is never null; 00441234 with no match gives 441234.
     */
    public String getSubscriberNumber(String telephoneNumber) {
        Cursor cursor = null;
        String number = null;
        String lookupKey = ContactUtil.getLookupKey(appContext, stripPrefix(telephoneNumber));
        try {
            String[] columns = {"_id", "number"};
            String selection = "lookup_key = ? and number like '%' || ?";
            String[] selectionArgs = {lookupKey, stripPrefix(telephoneNumber)};
            cursor = readableDatabase.query("subscriber", columns, selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    number = cursor.getString(cursor.getColumnIndex("number"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (number == null) {
            number = stripPrefix(telephoneNumber);
        }
        return number;
    }

    /**
     * Suffix match only: any stored number ending with the stripped input counts. 0171 becomes 171
     * and matches stored 171 and 880171; a short input such as 1 matches every number ending in 1.
     */
    public boolean isSubscriber(String telephoneNumber) {
        boolean subscriberPresent = false;
        Cursor cursor = null;
        try {
            String[] columns = {"_id"};
            String selection = "number like '%' || ?";
            String[] selectionArgs = {stripPrefix(telephoneNumber)};
            cursor = readableDatabase.query("subscriber", columns, selection, selectionArgs, null, null, null);
            if (cursor != null)
                subscriberPresent = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subscriberPresent;
    }

    /**
     * Runs the same query as isSubscriber, so both return the same answer for any input.
     */
    public boolean isSubscriberNumber(String telephoneNumber) {
        boolean subscriberPresent = false;
        Cursor cursor = null;
        try {
            String[] columns = {"_id"};
            String selection = "number like '%' || ?";
            String[] selectionArgs = {stripPrefix(telephoneNumber)};
            cursor = readableDatabase.query("subscriber", columns, selection, selectionArgs, null, null, null);
            if (cursor != null)
                subscriberPresent = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return subscriberPresent;
    }

    /**
     * True when group_table has a row with this group id; false when none does or the query
     * throws.
     */
    public boolean isGroupPresent(String groupId) {
        boolean groupPresent = false;
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("group_table", new String[]{"groupid"}, "groupid = ?",
                    new String[]{groupId}, null, null, null);
            if (cursor != null)
                groupPresent = cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return groupPresent;
    }

    /**
     * Starts CommonDataLoaderService unless NetworkUtil reports a loader running, then records a
     * lookup row for each phone contact whose number matches. It returns false when the normalized
     * number is already a subscriber. Otherwise it inserts a subscriber row and returns true,
     * unless the insert step throws.
     */
    public boolean createSubscriber(final String telephoneNumber) {

        String lookupKey;
        boolean newSubscriberAdded = false;
        try {
            if (!NetworkUtil.isDataLoaderRunning())
                this.appContext.startService(new Intent(this.appContext, CommonDataLoaderService.class));

            // PhoneLookup matches by phone number, so a number saved on several contacts yields
            // several rows and several lookup keys, each checked and inserted separately.
            Uri personUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(telephoneNumber));
            Cursor c = this.appContext.getContentResolver().query(
                    personUri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.LOOKUP_KEY}, null,
                    null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    // Each contact row has its own try, so an exception on one lookup key does not
                    // stop the rest of the loop.
                    try {
                        lookupKey = c
                                .getString(c
                                        .getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                        if (!hasSubscriberLookup(lookupKey)) {
                            ContentValues values = new ContentValues();
                            values.put("number", telephoneNumber);
                            values.put("lookup_key", lookupKey);
                            writableDatabase.insert("subscriber_lookup_table", null, values);

                            this.appContext.getContentResolver().notifyChange(
                                    SUBSCRIBER_URI, null);
                            Log.i("datahelper",
                                    "createSubscriberLookup subsciber added "
                                            + telephoneNumber);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The lookup pass above runs even for numbers that are already subscribers; only the
        // subscriber insert is skipped.
        if (isSubscriberPresent(telephoneNumber))
            return false;

        try {
            ContentValues values = new ContentValues();
            values.put("number", telephoneNumber);
            values.put("_id", ContactUtil.getContactId(this.appContext, telephoneNumber));
            String name = ContactUtil.getContactName(this.appContext,
                    telephoneNumber);
            if (name == null)
                name = "";
            values.put("name", name);
            // A new subscriber starts with a single space as its presence note and an empty name
            // when the contact has none.
            values.put("presencenote", " ");
            values.put("lookup_key", ContactUtil.getLookupKey(this.appContext, telephoneNumber));

            if (readableDatabase.insert("subscriber", null, values) > 0) {
                this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI,
                        null);
                this.appContext.getContentResolver().notifyChange(CONTACTS_URI, null);
                Log.i("datahelper", "subsciber added " + telephoneNumber);
            }
            newSubscriberAdded = true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", "createSubscriber: " + e.getMessage());
        }
        return newSubscriberAdded;

    }

    /**
     * groupName must not be null, because its length is read before the try and a null throws to
     * the caller. An empty name is stored as Group.
     */
    public void createGroup(String callId, String groupId, String groupName,
                            String members, String creatorNumber, int creator, String groupType, int isEncryptedGroup) {

        Log.v("mLatitude", "createGroup");

        if (groupName.length() == 0) {
            groupName = "Group";
        }

        try {
            ContentValues values = new ContentValues();

            // The members string goes into the number column as given; getGroupMembers later
            // splits it on semicolons.
            values.put("number", members);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            // member 1 marks the user as in the group; leaveGroup sets 0 and getGroupMemberState
            // reads the flag back.
            values.put("member", 1);
            if (!TextUtils.isEmpty(creatorNumber))
                values.put("creator_number", creatorNumber);
            if (groupType != null && groupType.length() > 0)
                values.put("group_type", groupType);

            values.put("is_encrypted_group", isEncryptedGroup);

            // replace removes any row that conflicts on a unique constraint before inserting, so
            // when such a conflict occurs an omitted creator_number or group_type takes the column
            // default and no earlier value is kept.
            writableDatabase.replace("group_table", null, values);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
            Log.i("datahelper", "group added " + groupName);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Stored with number "system" and message type 2. Because the type is not 0, no eligible-count
     * row is written. Rows of type 2 survive clearGroupMessages.
     */
    public void createGroupSystemMessage(String callerId, String groupId, String content) {

        FileQueueEntry fileQueueEntry = new FileQueueEntry();
        fileQueueEntry.number = "system";
        fileQueueEntry.groupId = groupId;
        fileQueueEntry.messageType = 2;
        fileQueueEntry.timestamp = System.currentTimeMillis();
        fileQueueEntry.content = content;
        fileQueueEntry.callId = callerId;
        fileQueueEntry.notification = 0;

        createGroupMessageLog(fileQueueEntry);

    }

    /**
     * Keeps the group row and its messages and only sets member to 0, so getGroupMemberState
     * returns 0 afterwards.
     */
    public void leaveGroup(String groupId) {
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("member", 0);
            String selection = "groupid = ?";
            String[] selectionArgs = {groupId};
            writableDatabase.update("group_table", values, selection, selectionArgs);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Overwrites the semicolon-separated member string and returns the number of rows changed: 0
     * when the group id is unknown or the update throws. Observers are notified even when no row
     * changed.
     */
    public int updateGroupMembers(String groupId, String members) {
        int affectedRows = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("number", members);

            String selection = "groupid = ?";
            String[] selectionArgs = {groupId};
            affectedRows = writableDatabase.update("group_table", values, selection, selectionArgs);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.appContext.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affectedRows;
    }

    /**
     * Returns the group's name, or null when no row has this id or the query throws.
     */
    public String getGroupName(String groupId) {
        Cursor cursor = null;
        int count = 0;
        String groupName = null;

        try {
            String query = "SELECT groupname FROM group_table where groupid = ?";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});

            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();

            if (count > 0) {
                groupName = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.moveToFirst();
            cursor.close();
        }

        return groupName;
    }

    /**
     * Returns the creator column of the group's row; when no row exists the result is 1, and an
     * exception before that point leaves the initial 0.
     */
    public int getGroupCreator(String groupId) {
        Cursor cursor = null;
        int count = 0;
        int creator = 0;

        try {
            String query = "SELECT creator FROM group_table where groupid = ?";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});

            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();

            if (count != 0) {
                creator = cursor.getInt(0);
            } else {
                creator = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return creator;
    }

    /**
     * Returns the member flag, 1 after createGroup and 0 after leaveGroup; an unknown group or a
     * failing query also gives 0.
     */
    public int getGroupMemberState(final String groupId) {
        Cursor cursor = null;
        int count = 0;
        int member = 0;

        try {
            String query = "SELECT member FROM group_table where groupid = ?";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});

            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();

            if (count != 0) {
                member = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return member;
    }

    /**
     * Splits the stored member string on semicolons, so a;b;c gives three entries and an empty
     * stored string gives an array holding one empty string. Returns null when the group is absent
     * or the query throws.
     */
    public String[] getGroupMembers(String groupId) {
        Cursor cursor = null;
        String number[] = null;
        String numberArray = null;
        int count = 0;

        try {
            String query = "SELECT number FROM group_table where groupid = ?";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
            return number;
        }

        if (cursor != null) {
            count = cursor.getCount();
        }

        if (cursor != null && count > 0) {
            cursor.moveToFirst();
            numberArray = cursor.getString(0);
            number = numberArray.split(";");
        }
        if (cursor != null)
            cursor.close();

        return number;
    }

    /**
     * Stores a group message from a FileQueueEntry, each field in the column of its name; callId
     * is the caller id and content the text.
     */
    public void createGroupMessageLog(FileQueueEntry queueData) {
        AppLog.d("createGroupMessageLog");
        // A duplicate needs the same caller id, number, edit count and text. An edit with a higher
        // edit count is therefore stored again. An entry with editCount -1 is never stored.
        if (isGroupMessageDuplicate(queueData) || queueData.editCount == -1) {
            AppLog.d("createGroupMessageLog never imagined");
            return;
        }
        AppLog.d("createGroupMessageLog >>");
        try {
            // The mime type is derived from the content text and stored in string form, which the
            // media queries later compare with Audio, Video, Image, Document and Link.
            MimeType type = MimeTypeHelper.getMimeType(queueData.content);

            ContentValues values = new ContentValues();
            values.put("number", queueData.number);
            values.put("date", queueData.timestamp);
            values.put("notification", queueData.notification);
            values.put("messagecontent", queueData.content);
            values.put("messagetype", queueData.messageType);
            values.put("groupid", queueData.groupId);
            values.put("callerid", queueData.callId);
            values.put("deliverystatus", queueData.deliveryStatus);
            // A first version (editCount 0) gets the current time. An edit reuses the received
            // time of the stored row with this caller id, so an edited message keeps its place
            // when ordered by received; a result of 0, meaning no row, falls back to now.
            if (queueData.editCount == 0)
                values.put("received", System.currentTimeMillis());
            else {
                // This read has to come before the replace below, which may remove the row that
                // holds the old time.
                long timeToReceive = getGroupMessageReceivedTime(queueData.callId);
                if (timeToReceive == 0)
                    values.put("received", System.currentTimeMillis());
                else
                    values.put("received", timeToReceive);
            }


            values.put("mime_type", type.toString());

            // is_emo_only is 1 when EmoticonChecker finds the content made only of emoticons, else
            // 0.
            if (EmoticonChecker.isEmoticonOnly(queueData.content))
                values.put("is_emo_only", 1);
            else
                values.put("is_emo_only", 0);

            values.put("ocid", queueData.ocid);
            values.put("qcid", queueData.qcid);

            values.put("quote_preview_content", queueData.quotePreviewContent);
            values.put("quote_from_user", queueData.quoteFromUser);
            values.put("quote_file_path", queueData.quoteFilePath);

            values.put("editcount", queueData.editCount);
            if (!TextUtils.isEmpty(queueData.filePath))
                values.put("filepath", queueData.filePath);

            values.put("is_encrypted", queueData.encrypted);
            values.put("is_decrypted", queueData.decrypted);

            // replace lets a new version overwrite a row it conflicts with on a unique constraint,
            // instead of failing the way a plain insert would.
            long group_row_id = writableDatabase.replace("group_messages", null, values);
            Log.d("message inserted", group_row_id + "");

            // An eligibility row is written only for messagetype 0. eligibleCount comes from
            // MemoryCache.countCache when it holds this group, else from GroupInfo.load's
            // memberCountButMe.
            if (queueData.messageType == 0) {
                int eligibleCount;
                if (MemoryCache.countCache.containsKey(queueData.groupId)) {
                    eligibleCount = MemoryCache.countCache.get(queueData.groupId);

                } else {
                    eligibleCount = GroupInfo.load(appContext, queueData.groupId).memberCountButMe;
                }

                String groupId = queueData.groupId;
                String callerId = queueData.callId;

                ContentValues cv = new ContentValues();
                cv.put("callerid", callerId);
                cv.put("eligibleCount", eligibleCount);
                cv.put("groupid", groupId);

                // Written through GroupMessageEligibilityDatabase.writeDatabase rather than
                // writableDatabase. With CONFLICT_ABORT, a constraint failure throws into the
                // catch below. When that happens the notifications after it are skipped, but the
                // message row written above stays.
                long affectedRows = GroupMessageEligibilityDatabase.writeDatabase.insertWithOnConflict(
                        "group_message_eligible_table", null, cv, SQLiteDatabase.CONFLICT_ABORT);
                AppLog.d("affectedRows = " + affectedRows);

            } else {
                AppLog.d("received");
            }
            appContext.getContentResolver().notifyChange(MESSAGES_URI, null);
            appContext.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            appContext.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            AppLog.d(e.getLocalizedMessage());
            e.printStackTrace();

        } finally {
            // The badge is updated even after an exception, but not for a duplicate or an
            // editCount of -1, because that return happens before the try.
            AppStateUtil.updateBadge();
        }

    }

    /**
     * Removes every group message row with this caller id and notifies only MESSAGES_URI.
     */
    public void deleteGroupMessage(String callerId) {
        try {
            String selection = "callerid = ?";
            writableDatabase.delete("group_messages", selection, new String[]{callerId});
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows createGroupMessageLog for one-to-one messages, without groupid or an eligibility
     * row. Duplicates and editCount -1 return before the try, so they also skip the badge update.
     */
    public void createMessageLog(FileQueueEntry queueData) {

        if (isMessageDuplicate(queueData) || queueData.editCount == -1)
            return;

        try {
            MimeType type = MimeTypeHelper.getMimeType(queueData.content);

            ContentValues values = new ContentValues();
            values.put("number", queueData.number);
            values.put("date", queueData.timestamp);
            values.put("notification", queueData.notification);
            values.put("messagecontent", queueData.content);
            values.put("messagetype", queueData.messageType);
            values.put("callerid", queueData.callId);
            values.put("deliverystatus", queueData.deliveryStatus);

            if (EmoticonChecker.isEmoticonOnly(queueData.content))
                values.put("is_emo_only", 1);
            else
                values.put("is_emo_only", 0);

            values.put("ocid", queueData.ocid);
            values.put("qcid", queueData.qcid);

            values.put("quote_preview_content", queueData.quotePreviewContent);
            values.put("quote_from_user", queueData.quoteFromUser);
            values.put("quote_file_path", queueData.quoteFilePath);
            if (queueData.editCount == 0)
                values.put("received", System.currentTimeMillis());
            else {
                // getMessageReceivedTime has no catch, so a failing lookup jumps to the catch
                // below and the message is not stored.
                long timeToReceive = getMessageReceivedTime(queueData.callId);
                if (timeToReceive == 0)
                    values.put("received", System.currentTimeMillis());
                else
                    values.put("received", timeToReceive);
            }

            values.put("mime_type", type.toString());
            values.put("editcount", queueData.editCount);
            if (!TextUtils.isEmpty(queueData.filePath))
                values.put("filepath", queueData.filePath);
            values.put("is_encrypted", queueData.encrypted);
            values.put("is_decrypted", queueData.decrypted);

            // The stored notification value is what the unread sums add up, so a nonzero value
            // counts as unseen until markMessagesSeen resets it.
            long rowId = writableDatabase.replace("messages", null, values);
            Log.d("Jordan", "Message Inserted: " + rowId);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);

            this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            AppStateUtil.updateBadge();

        }

    }

    /**
     * Returns the group's messagetype 1 rows that still have is_decrypted 0; the caller closes the
     * cursor, and null comes back if the query throws.
     */
    public Cursor getUndecryptedGroupMessages(String groupId) {
        Cursor cursor = null;

        try {
            String query = "SELECT * from group_messages WHERE groupid = ?"
                    + " AND is_decrypted=0 AND messagetype=1";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same filter as getUndecryptedGroupMessages, applied to one number's direct messages.
     */
    public Cursor getUndecryptedMessages(String number) {
        Cursor cursor = null;

        try {
            String query = "SELECT * from messages WHERE number = ?"
                    + " AND is_decrypted=0 AND messagetype=1";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Sets notification to 0 on every row of this number, which removes them from the SUM-based
     * unread counts.
     */
    public void markMessagesSeen(String number) {
        try {

            ContentValues values = new ContentValues();
            values.put("notification", (short) 0);
            writableDatabase.update("messages", values,
                    "number = ?", new String[]{number});
            this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group counterpart of markMessagesSeen, clearing notification on every row of the group.
     */
    public void markGroupMessagesSeen(String groupId) {
        try {

            ContentValues values = new ContentValues();
            values.put("notification", (short) 0);
            writableDatabase.update("group_messages", values,
                    "groupid = ?", new String[]{groupId});

            this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A row counts as a duplicate only when caller id, number, edit count and content all match.
     * editCount is an int joined into the SQL text, while the strings are bound; any exception is
     * treated as not a duplicate.
     */
    private boolean isMessageDuplicate(FileQueueEntry queueData) {

        Cursor cursor = null;

        try {
            String selection = "callerid = ? and number = ? and editcount ="
                    + queueData.editCount + " and messagecontent = ?";
            String[] selectionArgs = {queueData.callId, queueData.number, queueData.content};
            cursor = readableDatabase.query("messages", new String[]{"_id"},
                    selection, selectionArgs, null, null, null);
            if (cursor != null)
                return cursor.getCount() > 0;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Same test against group_messages; createGroupMessageLog calls it before writing.
     */
    private boolean isGroupMessageDuplicate(FileQueueEntry queueData) {

        Cursor cursor = null;

        try {
            String selection = "callerid = ? and number = ? and editcount ="
                    + queueData.editCount + " and messagecontent = ?";
            String[] selectionArgs = {queueData.callId, queueData.number, queueData.content};
            cursor = readableDatabase.query("group_messages", new String[]{"_id"},
                    selection, selectionArgs, null, null, null);
            if (cursor != null)
                return cursor.getCount() > 0;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the received time of the first messages row with this caller id, or 0 when none
     * exists; exceptions are not caught here and reach the caller.
     */
    private long getMessageReceivedTime(String callerId) {
        long result = 0;
        Cursor cursor = null;

        try {
            String[] columns = {"received"};
            String selection = "callerid= ?";
            String[] selectionArgs = {callerId};

            cursor = readableDatabase.query("messages", columns, selection,
                    selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Group counterpart of getMessageReceivedTime with the same 0 result for a missing row and no
     * catch.
     */
    private long getGroupMessageReceivedTime(String callerId) {
        long result = 0;
        Cursor cursor = null;

        try {
            String[] columns = {"received"};
            String selection = "callerid = ?";
            String[] selectionArgs = {callerId};
            cursor = readableDatabase.query("group_messages", columns,
                    selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Builds the conversation list: one row per direct-message number, named from a contact with
     * the same processed number, and one row per group, named from group_table. unread_count sums
     * notification and message_count counts rows. The union is ordered newest date first.
     */
    public Cursor getCombinedMessageLogs() {

        Cursor cursor = null;
        try {
            // Contacts are grouped by processed_number in the subquery, so a number saved on
            // several contacts joins a single row and does not multiply message_count or
            // unread_count. With SMS integration off, type 4 rows are left out of the direct part
            // only; the group part uses an inner join, so messages of a group with no group_table
            // row are left out.
            String query = "SELECT Max(m._id) as _id, null as groupid, m.number as number, mime_type, messagecontent, callerid, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count, c.name as name  FROM messages m LEFT JOIN (SELECT * FROM contacts a GROUP BY a.processed_number) c ON (m.number = c.processed_number )"
                    + ((!appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getBoolean("integratewithsms", false)) ? ("where messagetype != 4")
                    : (""))
                    + " GROUP BY m.number HAVING m.date = max(m.date)"
                    + " UNION "
                    + " SELECT Max(_id) as _id, gm.groupid as groupid, gm.number as number, mime_type, messagecontent, callerid, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count, g.groupname as name  FROM group_messages gm, group_table g WHERE gm.groupid=g.groupid GROUP BY gm.groupid HAVING gm.date = max(gm.date) ORDER BY date DESC";

            Log.d("DataHelper", "getCombinedMessageLogs: Query: " + query);
            cursor = readableDatabase.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                Log.v("DataHelper", "Combined messages count: " + cursor.getCount());
                // After the newest-first ordering the last row holds the oldest conversation date,
                // saved as MAIN_HISTORY_OLDEST_TIMESTAMP. The cursor is returned positioned on
                // that last row, so callers reposition it before reading from the start.
                if (cursor.moveToLast()) {
                    int idx = cursor.getColumnIndex("date");
                    long date = cursor.getLong(idx);
                    SharedPreferences sp = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                    sp.edit()
                            .putLong("MAIN_HISTORY_OLDEST_TIMESTAMP", date)
                            .commit();
                }
            }

        }
        return cursor;
    }

    /**
     * Sums notification over direct messages and all group messages; UNION ALL keeps equal values
     * that a plain UNION would merge into one. SQL SUM of no rows is NULL, so an empty database
     * gives null, as does a failing query.
     */
    public String getUnseenMessageCount() {
        String unseenCount = null;
        Cursor cursor;
        try {
            String query = "SELECT SUM(notification) as unseen_message_count FROM( SELECT notification FROM messages "
                    + ((!appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getBoolean("integratewithsms", false)) ? ("where messagetype != 4")
                    : (""))
                    + " UNION ALL SELECT notification FROM group_messages)";
            cursor = readableDatabase.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            return unseenCount;
        }
        if (cursor != null && cursor.moveToFirst()) {
            unseenCount = cursor.getString(cursor.getColumnIndex("unseen_message_count"));
            cursor.close();
        }
        return unseenCount;
    }

    /**
     * Groups direct messages by number and group messages by group id, then sums one notification
     * value per group. SQLite takes a bare column in a grouped query from one row of the group, so
     * the total depends on that row rather than on all unread rows.
     */
    public String getUnseenConversationCount() {
        String unseenCount = null;
        Cursor cursor;
        try {
            String query = "SELECT SUM(notification) as unseen_message_count FROM( SELECT notification FROM messages "
                    + ((!appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getBoolean("integratewithsms", false)) ? ("where messagetype != 4")
                    : (""))
                    + " GROUP BY number  UNION ALL SELECT notification FROM group_messages GROUP BY groupid)";
            cursor = readableDatabase.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            return unseenCount;
        }
        if (cursor != null && cursor.moveToFirst()) {
            unseenCount = cursor.getString(cursor.getColumnIndex("unseen_message_count"));
            cursor.close();
        }
        return unseenCount;
    }

    /**
     * Takes the limit newest rows of the group by date and returns them ordered by received
     * ascending; limit is joined into the SQL as an int. With 120 stored rows and limit 50, the 50
     * latest dates come back, earliest received first.
     */
    public Cursor getGroupMessages(String groupId, int limit) {

        Cursor cursor = null;
        try {
            String query = "select * from (select * from group_messages where groupid = ?"
                    + " order by date desc limit " + limit + ") as t order by received asc";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.getCount();
                // The first row after reordering, the earliest received of the page, supplies
                // USER_HISTORY_OLDEST_TIMESTAMP; the cursor stays on that row.
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex("date");

                    long date = cursor.getLong(idx);
                    SharedPreferences sp = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                    sp.edit()
                            .putLong("USER_HISTORY_OLDEST_TIMESTAMP", date)
                            .commit();
                }
            }
        }
        return cursor;
    }


    /**
     * Searches direct and group conversations for the text in number, content, contact name or
     * group name and returns one summary row per conversation like getCombinedMessageLogs, but
     * unordered. The same text is bound six times, once per LIKE. Group messages use a left join,
     * so a group without a group_table row still matches with a null name, and the SMS filter
     * applies to direct messages only.
     */
    public Cursor searchImsSmsAndGroupMessages(String searchText) {

        Cursor cursor = null;
        try {
            String query = "SELECT Max(m._id) as _id, null as groupid,m.callerid as callerid, m.number as number,"
                    + "mime_type, messagecontent, messagetype, deliverystatus, Max(m.date) as date, SUM(m.notification) as unread_count,"
                    + " COUNT(m.messagecontent) as message_count, c.name as name FROM  messages m LEFT JOIN (SELECT * FROM contacts a"
                    + " GROUP BY a.processed_number) c on m.number=c.processed_number WHERE (m.number like '%' || ? || '%'"
                    + " OR m.messagecontent like '%' || ? || '%'"
                    + " OR c.name like '%' || ? || '%'"
                    + ")"
                    + ((!appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                    .getBoolean("integratewithsms", false)) ? (" and messagetype != 4")
                    : (""))
                    + " GROUP BY m.number HAVING m.date = max(m.date)"
                    + " UNION"
                    + " SELECT Max(gm._id) as _id, gm.groupid as groupid,gm.callerid as callerid, gm.number as number"
                    + " ,mime_type, messagecontent, messagetype, deliverystatus, Max(gm.date) as date, SUM(gm.notification)"
                    + " as unread_count, COUNT(gm.messagecontent) as message_count, gt.groupname as name FROM"
                    + " group_messages gm LEFT JOIN group_table gt on gm.groupid=gt.groupid WHERE"
                    + " (gm.number like '%' || ? || '%'"
                    + " OR gm.messagecontent like '%' || ? || '%'"
                    + " OR gt.groupname like '%' || ? || '%'"
                    + ")"
                    + " GROUP BY gm.groupid HAVING gm.date = max(gm.date)";

            Log.i("DataHelper", "SearchImsSmsAndGroupMessages query: " + query);
            cursor = readableDatabase.rawQuery(query, new String[]{searchText, searchText, searchText, searchText, searchText, searchText});
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.getCount();
        }
        return cursor;
    }

    /**
     * Exact match on date, number and content; the timestamp is joined into the SQL as a long
     * while number and content are bound.
     */
    public boolean isMessagePresent(long timestamp, String number, String content) {
        Cursor cursor = null;
        try {
            String query = "date = " + timestamp + " and " + "number = ?" + " and "
                    + "messagecontent = ?";
            cursor = readableDatabase.query("messages", new String[]{"_id"},
                    query, new String[]{number, content}, null, null, null);
            if (cursor != null) {
                return cursor.getCount() > 0;
            } else
                return false;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns one conversation ordered by received, exposing messagecontent as content and
     * messagetype as type, plus a constant sms column of 0.
     */
    public Cursor getMessages(String number) {

        Cursor cursor = null;
        try {

            String queryWithSms = "SELECT _id , callerid, ocid, qcid, quote_from_user,"
                    + " quote_preview_content, quote_file_path, number, mime_type, "
                    + "received, date, messagecontent as content, messagetype as "
                    + "type, deliverystatus, 0 as sms, filepath, editcount, "
                    + "is_emo_only FROM messages where number = ? ORDER BY received";

            String queryWithoutSms = "SELECT _id , callerid, ocid, qcid, quote_from_user,"
                    + " quote_preview_content, quote_file_path, number, mime_type, "
                    + "received, date, messagecontent as content, messagetype as "
                    + "type, deliverystatus, 0 as sms, filepath, editcount, "
                    + "is_emo_only FROM messages where number = ? and messagetype != 4 ORDER BY received";

            // SMS messages (type 4) are only shown when SMS integration is enabled
            String query = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("integratewithsms", false) ? queryWithSms : queryWithoutSms;

            cursor = readableDatabase.rawQuery(query, new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", e.getMessage());
        } finally {
            // The first row, the earliest received, supplies USER_HISTORY_OLDEST_TIMESTAMP; the
            // cursor is returned positioned on that row.
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("date");
                long date = cursor.getLong(idx);
                SharedPreferences sp = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                sp.edit()
                        .putLong("USER_HISTORY_OLDEST_TIMESTAMP", date)
                        .commit();
            }

        }
        return cursor;
    }

    /**
     * Deletes the whole direct conversation with this number.
     */
    public void deleteMessagesByNumber(String number) {
        try {
            String selection = "number = ?";
            writableDatabase.delete("messages", selection, new String[]{number});
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the direct message rows with this caller id and notifies both message URIs.
     */
    public void deleteMessage(String callerId) {
        try {
            String selection = "callerid = ?";
            writableDatabase.delete("messages", selection, new String[]{callerId});
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the delete ran and observers were notified; only SQLException is caught,
     * so other exceptions reach the caller.
     */
    public boolean clearGroupMessages(String groupId) {
        try {
            String query = "DELETE FROM group_messages WHERE groupid = ? AND messagetype <> 2";
            writableDatabase.execSQL(query, new Object[]{groupId});
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Unlike clearGroupMessages, removes every row of the group, system rows of type 2 included.
     */
    public void deleteGroupMessages(String groupId) {
        try {
            String whereClause = "groupid = ?";
            String[] whereArgs = {groupId};
            writableDatabase.delete("group_messages", whereClause, whereArgs);

            this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                    null);
            this.appContext.getContentResolver().notifyChange(
                    MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of the latest call log row, or an empty string when the log is empty. The
     * limit rides inside the orderBy argument, and exceptions reach the caller because there is no
     * catch.
     */
    public String getLastCallNumber() {
        String[] columns = {"number"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "date desc limit 1";
        String number = "";
        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("log", columns, selection,
                    selectionArgs, groupBy, having, orderBy);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        number = cursor.getString(0);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return number;
    }

    // Deletes call log rows whose ids are given as a comma separated list.
    public void deleteCallLogs(String ids) {

        // Example: ids 3, 7,9 give 3, 7 and 9 after trimming, each deleted with its own statement.
        // An exception stops the loop, so later ids stay and no notification is sent.
        List<String> cols = Arrays.asList(ids.split(","));
        int i = 0;
        try {
            while (i < cols.size()) {
                String selection = "_id = ?";
                writableDatabase.delete("log", selection, new String[]{cols.get(i).trim()});
                i++;
            }
            this.appContext.getContentResolver().notifyChange(LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored image hash for an exact number, or null when the row is absent, the
     * column is null or the query throws.
     */
    public String getSubscriberImageHash(String number) {
        Cursor cursor = null;
        String subscriberimagehash = null;

        try {
            cursor = readableDatabase.query("subscriber", new String[]{"subscriberimagehash"}, "number = ?", new String[]{number}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            subscriberimagehash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
        }
        if (cursor != null) {
            cursor.close();
        }

        return subscriberimagehash;
    }

    /**
     * Sets presencestate to 4 on every subscriber row; the 1=1 clause matches all rows. It runs
     * from the constructor, before any caller gets the instance.
     */
    private synchronized void resetPresenceStates() {
        long start = System.currentTimeMillis();

        Log.i("DataHelper", "in resetSubscriber time:" + System.currentTimeMillis());

        try {
            ContentValues values = new ContentValues();

            values.put("presencestate", 4);

            int updatedRows = writableDatabase.update("subscriber", values, "1=1", null);

            Log.i("DataHelper", "resetSubscriber. Updated rows: " + updatedRows + " time: " + (System.currentTimeMillis() - start));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored presence state for an exact number, or 0 when the number is absent or the
     * query throws.
     */
    public int getPresenceState(String number) {
        Cursor cursor = null;

        int presenceState = 0;
        try {
            String query = "select presencestate from subscriber where number = ?";
            cursor = readableDatabase.rawQuery(query, new String[]{number});

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    presenceState = cursor.getInt(cursor
                            .getColumnIndex("presencestate"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presenceState;
    }

    /**
     * Returns all groups with the cursor already on the first row, or null when the table is empty
     * or the query throws; callers read the current row before moving on.
     */
    public Cursor getAllGroups() {
        try {
            Cursor cursor = readableDatabase.rawQuery("SELECT * FROM group_table", null);
            if (cursor.moveToFirst()) {
                return cursor;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Finds direct messages of type 1 whose delivery status is 200 or 3210 and whose content
     * contains the text sendFILE:{{{; the caller closes the cursor.
     */
    public Cursor getPendingFileMessages() {
        Cursor cursor = null;
        try {
            String query = "SELECT   callerid,  filepath, deliverystatus FROM messages "
                    + "WHERE  deliverystatus IN(200, 3210)"
                    + "  AND messagetype = 1 AND ( messagecontent like '%sendFILE:{{{%' )  ";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.getCount();
        }
        return cursor;
    }

    /**
     * Same filter on group messages. The columns come in the order callerid, deliverystatus,
     * filepath, which differs from getPendingFileMessages, so readers should look columns up by
     * name.
     */
    public Cursor getPendingGroupFileMessages() {
        Cursor cursor = null;
        try {
            String query = "SELECT   callerid,  deliverystatus, filepath FROM group_messages "
                    + "WHERE  deliverystatus IN( 200, 3210 ) "
                    + "AND  messagetype = 1 AND ( messagecontent like '%sendFILE:{{{%' )  ";
            cursor = dbHelper.getReadableDatabase().rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return cursor;
    }

    /**
     * Sets the delivery status of group rows with this caller id and notifies only MESSAGES_URI.
     */
    public void updateGroupMessageDeliveryStatus(String callerId, int delivery_status) {
        Log.v("fileTransfer", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", delivery_status);
            String selection = "callerid=?";
            String selectionArgs[] = {callerId};
            writableDatabase.update("group_messages", values, selection, selectionArgs);
            appContext.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Direct-message counterpart; the final log line runs even when the update threw.
     */
    public void updateDeliveryStatus(String callerId, int delivery_status) {
        Log.v("Jordan", "fileTransfer updateDeliveryStatus");
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", delivery_status);
            String selection = "callerid=?";
            String selectionArgs[] = {callerId};
            writableDatabase.update("messages", values, selection, selectionArgs);
            appContext.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("fileTransfer", "updateDeliveryStatus successful");

    }

    /**
     * Returns subscribers that have a contacts row with a non-null name and lookup key whose name
     * or number contains the text, one row per subscriber number, ordered by name with Android's
     * LOCALIZED collation. Although written as a left join, the where clause on contacts columns
     * drops subscribers without a contact. Only SQLException is caught.
     */
    public Cursor searchSubscribedContacts(String searchText) {

        Cursor cursor = null;
        try {
            String defaultSelection = " WHERE (contacts.name LIKE '%' || ? || '%'"
                    + " OR contacts.number LIKE '%' || ? || '%')"
                    + " AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";

            cursor = readableDatabase.rawQuery("SELECT contacts.name AS name"
                    + ", contacts.processed_number AS processed_number"
                    + ", contacts.lookup_key AS lookup_key"
                    + ", contacts.photo_uri AS photo_uri"
                    + " from subscriber LEFT JOIN contacts"
                    + " ON subscriber.number = contacts.processed_number"
                    + defaultSelection
                    + " GROUP BY subscriber.number"
                    + " ORDER BY contacts.name COLLATE LOCALIZED ASC", new String[]{searchText, searchText});
        } catch (SQLException e) {
            e.printStackTrace();

        }
        return cursor;
    }

    /**
     * Each call log row joins contacts and subscribers by raw or processed number, and
     * subscribed_number is non-null when a subscriber matched. Filtering by name or number happens
     * outside the subquery, and GROUP BY temp._id keeps one row per log entry even when several
     * contacts or subscribers match.
     */
    public Cursor searchCallLogs(String searchText) {

        Cursor cursor = null;
        try {

            String query = "SELECT * from (SELECT l._id as _id, l.number as number, l.type as type, "
                    + "l.call_type as call_type, is_video_call, call_rate, l.date as date, l.duration as duration, "
                    + "c.name as name, c.photo_uri as photo_uri, s.number as subscribed_number, c.lookup_key as lookup_key  "
                    + "FROM log l LEFT JOIN contacts c ON (l.number = c.processed_number OR l.processed_number=c.processed_number)"
                    + " LEFT JOIN subscriber s ON s.number = l.number OR s.number = l.processed_number) temp "
                    + "WHERE temp.name LIKE '%' || ? || '%' OR temp.number LIKE '%' || ? || '%' "
                    + "GROUP BY temp._id ORDER BY temp.date desc ";
            cursor = readableDatabase.rawQuery(query, new String[]{searchText, searchText});
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }

    // Only the first number of the list is used in the IN clause.
    public Cursor getSubscribersIn(String[] contactList) {

        Cursor cursor = null;

        try {
            // A null or empty array throws here, inside the try, and the method returns null.
            String[] args = {contactList[0]};

            cursor = readableDatabase.rawQuery(
                    "SELECT _id,  number, name, lookup_key,  presencestate, presencenote,last_online_time"
                            + " from subscriber WHERE " + "number" + " IN " + inPlaceholders(args.length)
                            + " ORDER BY presencestate ASC, name ASC", args);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }

    /**
     * Returns subscribers whose number is not in the list, with one bind marker per element;
     * contactList is passed directly as the bound arguments.
     */
    public Cursor getSubscribersNotIn(String[] contactList) {

        Cursor cursor = null;
        try {

            cursor = readableDatabase.rawQuery(
                    "SELECT _id,  number, name, lookup_key,  presencestate, presencenote"
                            + " from subscriber WHERE " + "number" + " NOT IN " + inPlaceholders(contactList.length)
                            + " ORDER BY presencestate ASC, name ASC", contactList);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null) {
                cursor.getCount();
            }
        }
        return cursor;
    }

    // Numbers that are not stored as subscribers are appended as placeholder rows.
    public Cursor getSubscribersWithUnknown(String[] contactList) {

        // Example: asked for 111 and 222 with only 111 stored, the stored row comes first and a
        // placeholder row for 222 follows. Placeholders have id 1001, an empty name, the number as
        // lookup key, presence state 4 and an empty note. Their cursor has an extra s_id column,
        // and MergeCursor reports the columns of whichever cursor the current position falls in.
        Cursor mergeCursor = null;

        try {

            ArrayList<String> newNumbers = new ArrayList<>();

            for (int i = 0; i < contactList.length; i++) {
                newNumbers.add(contactList[i]);
            }

            Cursor subscriberCursor = readableDatabase.rawQuery(
                    "SELECT _id,  number, name, lookup_key,  presencestate, presencenote"
                            + " from subscriber WHERE " + "number" + " IN " + inPlaceholders(contactList.length)
                            + " ORDER BY presencestate ASC, name ASC", contactList);

            String requiredColumns[] = {
                    "s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"};

            MatrixCursor placeholderCursor = new MatrixCursor(requiredColumns);

            if (subscriberCursor != null) {

                if (subscriberCursor.moveToFirst()) {

                    do {
                        String subscriberNumber = subscriberCursor.getString(subscriberCursor.getColumnIndex("number"));
                        // ArrayList.remove drops only the first match, so a stored number listed
                        // twice still leaves one copy and gets a placeholder.
                        if (newNumbers.contains(subscriberNumber)) {
                            newNumbers.remove(subscriberNumber);
                        }
                    } while (subscriberCursor.moveToNext());

                }


                // Numbers still in newNumbers were not found among stored subscribers and each
                // gets one placeholder row.
                for (String number : newNumbers) {
                    placeholderCursor.addRow(new Object[]{1001, 1001, number, "", number, 4, ""});
                }

                mergeCursor = new MergeCursor(new Cursor[]{subscriberCursor, placeholderCursor});

            } else {

                for (String number : newNumbers) {
                    placeholderCursor.addRow(new Object[]{1001, 1001, number, "", number, 4, ""});
                }

                mergeCursor = new MergeCursor(new Cursor[]{placeholderCursor});
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (mergeCursor != null) {
                mergeCursor.getCount();
            }
        }
        return mergeCursor;
    }

    /**
     * Stores a file message unless an identical row exists. Unlike createMessageLog, editCount -1
     * is not rejected, received is set to the entry timestamp, filepath is skipped only when null,
     * and the badge is not updated.
     */
    public void createFileLog(FileQueueEntry queueData) {

        if (!isMessageDuplicate(queueData)) {
            try {
                ContentValues values = new ContentValues();
                values.put("number", queueData.number);
                values.put("date", queueData.timestamp);
                values.put("notification", queueData.notification);
                values.put("messagecontent", queueData.content);
                values.put("messagetype", queueData.messageType);
                values.put("callerid", queueData.callId);
                values.put("deliverystatus", queueData.deliveryStatus);
                values.put("received", queueData.timestamp);
                if (queueData.filePath != null)
                    values.put("filepath", queueData.filePath);
                long row_id = writableDatabase.replace("messages", null, values);
                Log.d("File Log inserted", row_id + "");
                this.appContext.getContentResolver().notifyChange(MESSAGES_URI,
                        null);
                this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI,
                        null);
                this.appContext.getContentResolver().notifyChange(
                        MESSAGES_HISTORY_URI, null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Rewrites status and content of rows matching both number and caller id, so a row with this
     * caller id under another number stays unchanged.
     */
    public void updateFileLog(String number, String callerId, int delivery_status, String messageContent) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", delivery_status);
            values.put("messagecontent", messageContent);

            String selection = "number = ? and callerid = ?";
            writableDatabase.update("messages", values, selection, new String[]{number, callerId});
            Log.d("File Log updated", "Number: " + number + " CallerID: " + callerId + " status: " + delivery_status);
            this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            this.appContext.getContentResolver().notifyChange(MESSAGES_URI, null);
            this.appContext.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Type 1 rows with delivery status 200 for this number; the caller closes the cursor, and null
     * comes back if the query throws.
     */
    public Cursor getDeliveredFileMessages(String number) {
        Cursor cursor = null;

        try {
            String query = "SELECT * from messages WHERE number = ?"
                    + " AND deliverystatus=200 AND messagetype=1";
            cursor = readableDatabase.rawQuery(query, new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
        }


        return cursor;
    }

    /**
     * Group counterpart of getDeliveredFileMessages, filtered by group id.
     */
    public Cursor getDeliveredGroupFileMessages(String groupId) {
        Cursor cursor = null;

        try {
            String query = "SELECT * from group_messages WHERE groupid = ?"
                    + " AND deliverystatus=200 AND messagetype=1";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }


        return cursor;
    }

    /**
     * Looks in messages first and only then in group_messages, and returns null when neither holds
     * the caller id. Only callId, deliveryStatus, messageType, content and timestamp are filled;
     * isGroupMessage and groupId are not set, so a group hit is not marked as one.
     */
    public FileQueueEntry getMessageEntry(String callerId) {
        FileQueueEntry queueData = null;
        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", null, "callerid = ?", new String[]{callerId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                queueData = new FileQueueEntry();
                queueData.callId = callerId;
                queueData.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                queueData.messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
                queueData.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                queueData.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                cursor.close();
            } else {
                cursor = readableDatabase.query("group_messages", null, "callerid = ?", new String[]{callerId}, null, null, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    queueData = new FileQueueEntry();
                    queueData.callId = callerId;
                    queueData.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                    queueData.messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
                    queueData.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    queueData.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return queueData;
    }

    /**
     * Collects rows with messagetype 0 and deliverystatus -1 from both tables. Group entries carry
     * the group id in groupId and have isGroupMessage true. The list is never null, and an
     * exception keeps the entries already added.
     */
    public ArrayList<FileQueueEntry> getUnsentMessages() {
        ArrayList<FileQueueEntry> queueData = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = readableDatabase.query("messages", null, "messagetype = ? and deliverystatus = ?", new String[]{"0", "-1"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    FileQueueEntry fileQueueEntry = new FileQueueEntry();
                    fileQueueEntry.callId = cursor.getString(cursor.getColumnIndex("callerid"));
                    fileQueueEntry.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                    fileQueueEntry.messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
                    fileQueueEntry.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    fileQueueEntry.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                    fileQueueEntry.number = cursor.getString(cursor.getColumnIndex("number"));
                    fileQueueEntry.editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
                    fileQueueEntry.isGroupMessage = false;
                    queueData.add(fileQueueEntry);
                } while (cursor.moveToNext());
                cursor.close();
            }

            cursor = readableDatabase.query("group_messages", null, "messagetype = ? and deliverystatus = ?", new String[]{"0", "-1"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                do{
                    FileQueueEntry fileQueueEntry = new FileQueueEntry();
                    fileQueueEntry.callId =  cursor.getString(cursor.getColumnIndex("callerid"));
                    fileQueueEntry.deliveryStatus = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                    fileQueueEntry.messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
                    fileQueueEntry.content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    fileQueueEntry.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                    fileQueueEntry.number =  cursor.getString(cursor.getColumnIndex("number"));
                    fileQueueEntry.editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
                    fileQueueEntry.groupId = cursor.getString(cursor.getColumnIndex("groupid"));
                    fileQueueEntry.isGroupMessage = true;
                    queueData.add(fileQueueEntry);
                } while (cursor.moveToNext());
                cursor.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return queueData;
    }

    /**
     * Returns matching contacts, one per processed number, with the cursor on its first row, or
     * null when none match. There is no catch, so a failing query throws to the caller, and every
     * element of the array must be a bindable string.
     */
    public Cursor getContactsByProcessedNumbers(String[] processed_number) {
        String query = "SELECT * FROM contacts WHERE processed_number IN "
                + inPlaceholders(processed_number.length) + " GROUP BY processed_number";
        Cursor cursor = readableDatabase.rawQuery(query, processed_number);
        if (cursor.moveToFirst()) {
            return cursor;
        } else {
            return null;
        }
    }


    // True when at least five outgoing calls lasted longer than 45 seconds.
    public boolean hasLongCalls() {
        boolean hasFiveLongCalls = false;
        Cursor cursor;
        try {
            String query = "SELECT count(*) as cnt from log where duration > 45000 and type = 0";
            cursor = readableDatabase.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }

        // count(*) without GROUP BY always yields one row, so moveToFirst succeeds whenever the
        // query ran.
        if (cursor != null && cursor.moveToFirst()) {
            int cnt = cursor.getInt(cursor.getColumnIndex("cnt"));
            if (cnt >= 5) hasFiveLongCalls = true;
            cursor.close();
        }
        return hasFiveLongCalls;
    }

    /**
     * Always returns an object; its key fields are filled only when the subscriber row has both
     * buddy_public_key and buddy_seed non-empty. A NULL column also fails the != '' test, because
     * any comparison with NULL yields NULL.
     */
    public EncryptionKeys getBuddyKeys(String number) {
        EncryptionKeys encryptionKeys = new EncryptionKeys();
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("subscriber", null,
                    "number = ? AND buddy_public_key != '' AND buddy_seed != ''", new String[]{number}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    encryptionKeys.buddyPublicKey = cursor.getString(cursor.getColumnIndex("buddy_public_key"));
                    encryptionKeys.buddySeed = cursor.getString(cursor.getColumnIndex("buddy_seed"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return encryptionKeys;
    }

    /**
     * Same test as getBuddyKeys, returning only whether a row passes it.
     */
    public boolean hasBuddyKeys(String number) {
        boolean containsPublicKeys = false;
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("subscriber", null, "number = ? AND buddy_public_key != '' AND buddy_seed != ''", new String[]{number}, null, null, null);

            if (cursor != null) {
                containsPublicKeys = cursor.getCount() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return containsPublicKeys;
    }

    /**
     * True when the group row has all three key columns, public key, seed and private key, set and
     * non-empty.
     */
    public boolean hasGroupKeys(String groupId) {
        boolean keyExchangeComplete = false;
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, "groupid = ? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''", new String[]{groupId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                keyExchangeComplete = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return keyExchangeComplete;
    }

    /**
     * Fills the three key fields only when the hasGroupKeys test passes; otherwise the returned
     * object's fields stay as constructed.
     */
    public EncryptionKeys getGroupKeys(String groupId) {
        EncryptionKeys groupEncryptionKeys = new EncryptionKeys();
        Cursor cursor = null;

        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, "groupid = ? AND buddy_public_key != '' AND buddy_seed != '' AND group_private_key != ''", new String[]{groupId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                groupEncryptionKeys.buddyPublicKey = cursor.getString(cursor.getColumnIndex("buddy_public_key"));
                groupEncryptionKeys.buddySeed = cursor.getString(cursor.getColumnIndex("buddy_seed"));
                groupEncryptionKeys.groupPrivateKey = cursor.getString(cursor.getColumnIndex("group_private_key"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupEncryptionKeys;
    }

    /**
     * Reads is_encrypted_group only when exactly one row has this id; no row, several rows or a
     * failing query give 0.
     */
    public int getGroupEncryptionState(String groupId) {
        Cursor cursor = null;
        int isEncrypted = 0;

        try {
            cursor = dbHelper.getReadableDatabase().query("group_table", null, "groupid = ?", new String[]{groupId}, null, null, null);
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()){
                isEncrypted = cursor.getInt(cursor.getColumnIndex("is_encrypted_group"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isEncrypted;
    }

    /**
     * Replaces the contacts table with the cursor's rows inside one transaction, committed after
     * all inserts. The method takes ownership of the cursor and closes it. The returned total
     * counts every row visited, including rows whose insert threw.
     */
    public int reloadContactTable(Cursor cursor) {
        int total_inserted_rows = 0;

        int countryCode = UserSession.getCountryCode();

        try {
            long startTime = System.currentTimeMillis();
            writableDatabase.beginTransaction();
            // The delete is part of the transaction, so it is committed together with the new
            // rows.
            writableDatabase.execSQL("DELETE FROM contacts WHERE 1=1");

            // One compiled statement is reused for every row, with its bindings cleared after each
            // execute.
            SQLiteStatement compiledStatement = writableDatabase.compileStatement("INSERT INTO contacts"
                    + " (number, name, lookup_key, contact_id, photo_uri, is_favourite, processed_number)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // The cursor must supply the columns data1, display_name, lookup,
                        // contact_id and starred, plus photo_uri from API 11 or photo_id below it.
                        String phone = cursor.getString(cursor.getColumnIndex("data1"));
                        String display_name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String lookup = cursor.getString(cursor.getColumnIndex("lookup"));
                        String contact_id = cursor.getString(cursor.getColumnIndex("contact_id"));
                        int is_favourite = cursor.getInt(cursor.getColumnIndex("starred"));

                        Uri photo_uri = null;
                        // From API 11 the row's photo_uri is parsed; below that, photo_id is
                        // appended to ContactsContract.Data.CONTENT_URI.
                        if (Build.VERSION.SDK_INT > 10) {
                            String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            if (uri != null)
                                photo_uri = Uri.parse(uri);
                        } else {
                            String photo_id = cursor.getString(cursor.getColumnIndex("photo_id"));
                            if (photo_id != null)
                                photo_uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(photo_id));

                        }

                        // bindString throws on null, so a row missing its number, name, lookup key
                        // or contact id falls into the catch below and is skipped, while the loop
                        // goes on.
                        compiledStatement.bindString(1, phone);
                        compiledStatement.bindString(2, display_name);

                        compiledStatement.bindString(3, lookup);
                        compiledStatement.bindString(4, contact_id);
                        // A contact without a photo stores an empty string in photo_uri.
                        if (photo_uri == null) {
                            compiledStatement.bindString(5, "");
                        } else {
                            compiledStatement.bindString(5, photo_uri.toString());
                        }

                        compiledStatement.bindLong(6, is_favourite);

                        // With a country code, NetworkUtil.normalizeNumber puts it in place of a
                        // national number's leading 0. Without one, every non-digit is removed, for
                        // example "+1 (555) 010-0000" becomes "15550100000".
                        if (countryCode > 0) {
                            compiledStatement.bindString(7, NetworkUtil.normalizeNumber(phone, countryCode));
                        } else {
                            String processedNumber = phone.replaceAll("\\D", "");
                            compiledStatement.bindString(7, processedNumber);
                        }
                        compiledStatement.execute();
                        compiledStatement.clearBindings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    total_inserted_rows++;
                } while (cursor.moveToNext());
            }
            Log.i("DataHelper", "reloadContactTable-> Data insertion time: " + (System.currentTimeMillis() - startTime));

            long start = System.currentTimeMillis();
            compiledStatement.close();
            // The transaction is committed before the loader service starts and before observers
            // are notified, so both see the new contacts.
            writableDatabase.setTransactionSuccessful();
            writableDatabase.endTransaction();
            Log.i("DataHelper", "reloadContactTable-> DataBase Commit time: " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();


            // The RELOAD_CONTACT_DATA extra set to true goes to CommonDataLoaderService; then
            // observers of contacts, log, history and subscribers are notified, since queries here
            // join those tables with contacts.
            Intent serviceIntent = new Intent(appContext, CommonDataLoaderService.class);
            serviceIntent.putExtra("RELOAD_CONTACT_DATA", true);
            appContext.startService(serviceIntent);

            this.appContext.getContentResolver().notifyChange(CONTACTS_URI, null);
            this.appContext.getContentResolver().notifyChange(LOG_URI, null);
            this.appContext.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
            this.appContext.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.i("DataHelper", "reloadContactTable-> DataBase time to notifyChange: " + (System.currentTimeMillis() - start));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return total_inserted_rows;
    }

    /**
     * Builds a parenthesised list of bind markers: 3 gives (?, ?, ?), 1 gives (?), and 0 gives ().
     */
    private static String inPlaceholders(int count) {
        StringBuilder list = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            list.append(i == 0 ? "?" : ", ?");
        }
        return list.append(")").toString();
    }

    // Removes an international dialling prefix (+, 00, 011) or a leading 0.
    private static String stripPrefix(String number) {
        // The checks run in order: +44 gives 44, 0044 gives 44, 01144 gives 44, 0171 gives 171,
        // and null becomes an empty string. 011 is tested after 00 but never starts with 00, so
        // both branches are reachable.
        if (number == null)
            number = "";
        else if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        } else if (number.startsWith("011")) {
            number = number.substring(3);
        } else if (number.startsWith("0")) {
            number = number.substring(1);
        }

        return number;
    }

    /**
     * Media messages of one number: mime type Audio, Video, Image, Document or Link, status other
     * than 404, type 4 excluded, ordered by received; the caller closes the cursor.
     */
    public Cursor getMediaMessages(String number) {
        Cursor cursor = null;

        try {
            String query = "SELECT _id , callerid, number, mime_type, received, date, messagecontent as content, messagetype as "
                    + "type, deliverystatus, 0 as sms, filepath FROM messages where number = ?"
                    + " and "
                    + " ( mime_type ='Audio' or "
                    + "mime_type ='Video' or "
                    + "mime_type ='Image' or "
                    + "mime_type ='Document' or "
                    + "mime_type ='Link' ) and "
                    + "deliverystatus <> 404 "
                    + "and messagetype != 4"
                    + " ORDER BY received";
            cursor = readableDatabase.rawQuery(query, new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", e.getMessage());
        }
        return cursor;
    }

    /**
     * Narrower than getMediaMessages: only Audio, Video and Image, and type 4 rows are not
     * excluded.
     */
    public Cursor getAudioVideoImageMessages(String number) {
        Cursor cursor = null;

        try {
            String query = "SELECT _id , callerid, number, mime_type, received, date, messagecontent as content, messagetype as "
                    + "type, deliverystatus, 0 as sms, filepath FROM messages where number = ?"
                    + " and "
                    + " ( mime_type ='Audio' or "
                    + "mime_type ='Video' or "
                    + "mime_type ='Image' ) and "
                    + "deliverystatus != 404"
                    + " ORDER BY received";
            cursor = readableDatabase.rawQuery(query, new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", e.getMessage());
        }
        return cursor;
    }

    /**
     * Group counterpart of getMediaMessages with the same mime types and filters, selecting
     * groupid instead of number and no sms column.
     */
    public Cursor getGroupMediaMessages(String groupId) {
        Cursor cursor = null;

        try {
            String query = "SELECT _id , callerid, groupid, mime_type, received, date, messagecontent as content, messagetype as "
                    + "type, deliverystatus, filepath FROM group_messages where groupid = ?"
                    + " and "
                    + " ( mime_type ='Audio' or "
                    + "mime_type ='Video' or "
                    + "mime_type ='Image' or "
                    + "mime_type ='Document' or "
                    + "mime_type ='Link' ) and "
                    + "deliverystatus <> 404 "
                    + "and messagetype != 4"
                    + " ORDER BY received";
            cursor = readableDatabase.rawQuery(query, new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", e.getMessage());
        }
        return cursor;
    }

    /**
     * Counts the rows that getGroupMediaMessages would return and gives the count as a string, 0
     * on failure; longForQuery reads the first column of the first row.
     */
    public String getGroupMediaCount(String groupId) {
        long messageCount = 0;

        try {
            String query = "SELECT  COUNT(*) FROM group_messages where groupid = ?"
                    + " and "
                    + " ( mime_type ='Audio' or "
                    + "mime_type ='Video' or "
                    + "mime_type ='Image' or "
                    + "mime_type ='Document' or "
                    + "mime_type ='Link' )   and deliverystatus <> 404 "
                    + "and  messagetype != 4"
                    + " ORDER BY received";
            messageCount = DatabaseUtils.longForQuery(readableDatabase, query,
                    new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();

            Log.e("DataHelper", e.getMessage());
        }

        return String.valueOf(messageCount);
    }

    /**
     * Unlike the group count, counts only statuses 200 and 3210, so it can differ from the number
     * of rows getMediaMessages returns for the same number.
     */
    public String getMediaCount(String number) {
        long messageCount = 0;

        try {
            String query = "SELECT  COUNT(*) FROM messages where number = ?"
                    + " and "
                    + " ( mime_type ='Audio' or "
                    + "mime_type ='Video' or "
                    + "mime_type ='Image' or "
                    + "mime_type ='Document' or "
                    + "mime_type ='Link' )   and "
                    + "( deliverystatus = 200 or deliverystatus = 3210) "
                    + "and messagetype != 4"
                    + " ORDER BY received";
            Log.d("Jordan", "Media count Query: " + query);
            messageCount = DatabaseUtils.longForQuery(readableDatabase, query, new String[]{number});
            Log.d("Jordan", "Media count: " + messageCount);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", e.getMessage());
        }

        return String.valueOf(messageCount);
    }

}
