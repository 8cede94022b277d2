/*
 * Parses server replies in the E2E key exchange and moves the exchange forward. A reply with a
 * nonce plus a buddy name or group id makes E2EMessenger send the matching key request. A reply
 * with keys stores them in the database, decrypts messages that were waiting for them, fills in
 * the PendingKeyResponse and interrupts its retry thread. pendingResponses gets its entries from
 * E2EMessenger, and the fetch tasks remove them when they stop.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class KeyResponseHandler {

	/**
	 * Keyed by subscriber number or group id. The retry thread for the same key reads each value's
	 * response object.
	 */
	private static HashMap<String, PendingKeyResponse> pendingResponses = new HashMap <String, PendingKeyResponse> ();

	public static void addPendingResponse(String subscriberNumber, PendingKeyResponse pendingKeyResponse)
	{
		pendingResponses.put(subscriberNumber, pendingKeyResponse);
	}

	/**
	 * Called on success and again by the fetch task when it ends, so a key that is already gone is
	 * skipped.
	 */
	public static void removePendingResponse(String subscriberNumber)
	{
		if (pendingResponses.containsKey(subscriberNumber)) {
			pendingResponses.remove(subscriberNumber);
		}
	}

	public static void handleKeyResponse(byte[] packet) {
		// Attributes start after the 2-byte message type and the 2-byte total length.
		int pos = 4;

		String nonce = null;
		String groupId = null;
		String buddyUserName = null;
		String groupPrivateKey = null;
		String buddyPublicKey = null;
		String buddySeed = null;

		// A reply shorter than the 4-byte header is dropped without effect.
		if (packet == null || packet.length < 4) {
			return;
		}

		{
			// The declared length is capped at the array size, so a header claiming 500 bytes on a
			// 40-byte packet parses only 40.
			int packetLength = ((packet[2] & 255) << 8) | (packet[3] & 255);
			if (packetLength > packet.length) {
				packetLength = packet.length;
			}

			// Each attribute: 2-byte type, 2-byte length, then the value.
			while (pos + 4 <= packetLength) {
				// Example: for the bytes 00 A0 00 04, type becomes 160 and valueLength becomes 4,
				// and pos then points at the value.
				int type = ((packet[pos++] & 255) << 8);
				type |= (packet[pos++] & 255);
				int valueLength = ((packet[pos++] & 255) << 8);
				valueLength |= (packet[pos++] & 255);

				// A value that would run past packetLength ends parsing, and the attributes read
				// before it still count.
				if (valueLength > packetLength - pos) {
					break;
				}

				// A known type with length zero falls to the last branch, which advances pos by 0
				// and leaves that field null.
				if (type == 5 && valueLength > 0)
				{
					// PASSWORD_NONCE
					ByteArray byteArray = new ByteArray(packet, pos, valueLength);
					pos += valueLength;
					DebugLogger.log("E2EPublicKeyResponse", "PASSWORD_NONCE: " + byteArray.toString());
					nonce = byteArray.toString();
				}
				else if (type == 161 && valueLength > 0)
				{
					// BUDDY_PUBLIC_KEY
					ByteArray byteArray = new ByteArray(packet, pos, valueLength);
					pos += valueLength;
					buddyPublicKey = byteArray.toString();
					DebugLogger.log("E2EPublicKeyResponse", "BUDDY_PUBLIC_KEY: " + buddyPublicKey);
				}
				else if (type == 162 && valueLength > 0)
				{
					// BUDDY_SEED
					ByteArray byteArray = new ByteArray(packet, pos, valueLength);
					pos += valueLength;
					buddySeed = byteArray.toString();
					DebugLogger.log("E2EPublicKeyResponse", "BUDDY_SEED received");
				}
				else if (type == 160 && valueLength > 0)
				{
					// BUDDY_USER_NAME
					ByteArray byteArray = new ByteArray(packet, pos, valueLength);
					pos += valueLength;
					buddyUserName = byteArray.toString();
					DebugLogger.log("E2EPublicKeyResponse", "BUDDY_USER_NAME: " + buddyUserName);
				}
				else if (type == 63 && valueLength > 0)
				{
					// GROUP_ID
					ByteArray byteArray = new ByteArray(packet, pos, valueLength);
					pos += valueLength;
					groupId = byteArray.toString();
					DebugLogger.log("E2EPublicKeyResponse", "GROUP_ID: " + groupId);
				}
				else if (type == 164 && valueLength > 0)
				{
					// GROUP_PRIVATE_KEY
					ByteArray byteArray = new ByteArray(packet, pos, valueLength);
					pos += valueLength;
					groupPrivateKey = byteArray.toString();
					DebugLogger.log("E2EPublicKeyResponse", "GROUP_PRIVATE_KEY received");
				}
				else
				{
					// Unknown types are skipped by their length, so extra attributes do not stop
					// parsing.
					pos += valueLength;
				}
			}
		}

		// Branches are tried in this order, so a reply with a nonce and a buddy name is handled as
		// the nonce round even if it also carries keys.
		if (nonce != null && buddyUserName != null)
		{
			DebugLogger.log("E2EPublicKeyResponse", "Got nonce and buddy");
			E2EState.pendingNonce = nonce;
			if (pendingResponses.containsKey(buddyUserName)) {
				// Setting the nonce switches BuddyFetchTask from resending nonce requests to
				// resending key requests.
				pendingResponses.get(buddyUserName).response.nonce = nonce;
			}
			E2EMessenger.sendBuddyPublicKeyRequest(nonce, buddyUserName);
		}
		else if (nonce != null && groupId != null)
		{
			DebugLogger.log("E2EPublicKeyResponse", "Got nonce and groupId");
			if (pendingResponses.containsKey(groupId)) {
				pendingResponses.get(groupId).response.nonce = nonce;
			}
			E2EMessenger.sendGroupPublicKeyRequest(nonce, groupId);
		}
		else if (buddyPublicKey != null && buddySeed != null && buddyUserName != null)
		{
			DataHelper dataHelper = DataHelper.getInstance(E2EMessenger.sipProvider.dialerService);

			try {
				SQLiteDatabase db = dataHelper.dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("buddy_public_key", buddyPublicKey);
				values.put("buddy_seed", buddySeed);
				// Only an existing subscriber row with this number is updated. The keys are still
				// used below even if no row matched.
				db.update("subscriber", values, "number=?", new String[] { buddyUserName });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// For a buddy, the public key is passed as the key and the seed as the nonce.
			decryptPendingMessages(dataHelper, dataHelper.getUndecryptedMessages(buddyUserName), "messages", buddyPublicKey, buddySeed);
			E2EState.pendingPublicKey = buddyPublicKey;
			E2EState.pendingSeed = buddySeed;

			if (pendingResponses.containsKey(buddyUserName)) {
				PendingKeyResponse pendingKeyResponse = pendingResponses.get(buddyUserName);
				pendingKeyResponse.response.buddyOrGroupPublicKey = buddyPublicKey;
				pendingKeyResponse.response.buddyOrGroupSeed = buddySeed;
				pendingResponses.remove(buddyUserName);
			}

			if (E2EState.pendingRequests.containsKey(buddyUserName)) {
				Thread thread = E2EState.pendingRequests.get(buddyUserName);
				// An interrupt during the task's sleep throws InterruptedException there, which
				// ends its retries early.
				thread.interrupt();
				E2EState.pendingRequests.remove(buddyUserName);
			}
		}
		else if (buddyPublicKey != null && buddySeed != null && groupId != null && groupPrivateKey != null)
		{
			// Group keys are taken only when all four values are present. A reply without one of
			// them matches no branch and is ignored.
			DataHelper dataHelper = DataHelper.getInstance(E2EMessenger.sipProvider.dialerService);

			try {
				SQLiteDatabase db = dataHelper.dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("buddy_public_key", buddyPublicKey);
				values.put("buddy_seed", buddySeed);
				values.put("group_private_key", groupPrivateKey);
				values.put("is_encrypted_group", 1);
				db.update("group_table", values, "groupid=?", new String[] { groupId });
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Group messages are opened with the group private key, not the public key.
			decryptPendingMessages(dataHelper, dataHelper.getUndecryptedGroupMessages(groupId), "group_messages", groupPrivateKey, buddySeed);

			if (pendingResponses.containsKey(groupId)) {
				PendingKeyResponse pendingKeyResponse = pendingResponses.get(groupId);
				pendingKeyResponse.response.buddyOrGroupPublicKey = buddyPublicKey;
				pendingKeyResponse.response.buddyOrGroupSeed = buddySeed;
				pendingKeyResponse.response.groupPrivateKey = groupPrivateKey;
				pendingResponses.remove(groupId);
			}

			if (E2EState.pendingRequests.containsKey(groupId)) {
				Thread thread = E2EState.pendingRequests.get(groupId);
				thread.interrupt();
				E2EState.pendingRequests.remove(groupId);
			}
		}
	}

	/**
	 *  Opens the messages stored while the keys were not known (cursor, from getUndecryptedMessages or
	 *  getUndecryptedGroupMessages) and stores their text as decrypted; one that does not open stays.
	 */
	private static void decryptPendingMessages(DataHelper dataHelper, Cursor cursor, String table, String key, String nonce)
	{
		// A null cursor returns before any change notification is sent.
		if (cursor == null) {
			return;
		}

		try {
			SQLiteDatabase db = dataHelper.dbHelper.getWritableDatabase();
			// A row whose decrypt returns null keeps its stored text. An exception stops the loop,
			// and rows already updated keep their new values.
			while (cursor.moveToNext()) {
				byte[] plain = End2EndEncryption.decrypt(cursor.getString(cursor.getColumnIndex("messagecontent")).getBytes(StandardCharsets.UTF_8), key, nonce);
				if (plain != null) {
					ContentValues values = new ContentValues();
					values.put("messagecontent", new String(plain, StandardCharsets.UTF_8));
					values.put("is_decrypted", 1);
					db.update(table, values, "callerid=?", new String[] { cursor.getString(cursor.getColumnIndex("callerid")) });
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		// Observers of MESSAGES_URI are notified for both tables, even after a failure.
		dataHelper.appContext.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
	}
}
