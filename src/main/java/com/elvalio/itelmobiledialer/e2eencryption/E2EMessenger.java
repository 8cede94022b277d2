/*
 * Builds and sends the UDP requests that fetch end-to-end keys for a subscriber or a group, in two
 * rounds: a nonce request, then a key request carrying that nonce. Each writer fills a
 * caller-supplied buffer with a 4-byte header (type 110 and total length) and then attributes made
 * of a 2-byte type, a 2-byte length and the value, which is the layout KeyResponseHandler parses.
 * The nonce senders also register a PendingKeyResponse and start its retry thread, keyed by
 * subscriber number or group id. KeyResponseHandler calls the key senders once a nonce arrives.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.net.DatagramPacket;

public final class E2EMessenger {

	/**
	 * Every send here and in PendingKeyResponse and KeyResponseHandler reads this field. While it
	 * is null, a send throws when it reads serverAddress, and the catch blocks here print the
	 * exception and return.
	 */
	public static SIPProvider sipProvider;

	/**
	 *  Sending request for nonce for subscriber.
	 */

	public static int writeBuddyNonceRequest(byte[] buffer, String subscriberNumber)
	{
		// The total length is only known at the end, so two zero bytes are reserved at lengthPos
		// and filled in last. Example: own number "1234" and subscriber "5678" give 4 header
		// bytes, 8 bytes for attribute 1 and 8 for attribute 160, so n = 20. Each value length is
		// written as a zero byte plus one low byte, so every value must stay under 256 bytes, and
		// the whole message must fit in buffer.
		int n = 0;

		buffer[n++] = 0;
		buffer[n++] = 110;

		int lengthPos = n;
		buffer[n++] = 0;
		buffer[n++] = 0;

		buffer[n++] = 0;
		buffer[n++] = 1;

		// getBytes() uses the platform default charset, so the lengths written below are byte
		// counts, not character counts.
		String my_user_number = DialerService.getUserNumber();
		byte[] my_user_bytes = my_user_number.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)my_user_bytes.length;

		for (int i = 0; i < my_user_bytes.length; ++i) {
			buffer[n++] = my_user_bytes[i];
		}

		/* E2E_SUBSCRIBER_NAME */
		buffer[n++] = 0;
		buffer[n++] = (byte)160;
		byte[] buddy_user_bytes = subscriberNumber.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)buddy_user_bytes.length;

		for (int i = 0; i < buddy_user_bytes.length; ++i) {
			buffer[n++] = buddy_user_bytes[i];
		}

		// The total length is stored big-endian and includes the 4 header bytes, so a 300-byte
		// message stores 1 and 44.
		buffer[lengthPos + 0] = (byte)((n >> 8) & 0xFF);
		buffer[lengthPos + 1] = (byte)((n >> 0) & 0xFF);

		return n;
	}

	/**
	 * Second-round request: the own-number attribute, then the nonce under type 5 (the code
	 * KeyResponseHandler reads as PASSWORD_NONCE), then attribute 2, then the subscriber under
	 * type 160.
	 */
	public static int writeBuddyKeyRequest(byte[] buffer, String nonce, String number)
	{
		int n = 0;

		buffer[n++] = 0;
		buffer[n++] = 110;

		int lengthPos = n;
		buffer[n++] = 0;
		buffer[n++] = 0;

		buffer[n++] = 0;
		buffer[n++] = 1;

		String my_user_number = DialerService.getUserNumber();
		byte[] my_user_bytes = my_user_number.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)my_user_bytes.length;

		for (int i = 0; i < my_user_bytes.length; ++i) {
			buffer[n++] = my_user_bytes[i];
		}

		buffer[n++] = 0;
		buffer[n++] = 5;

		byte[] nonce_bytes = nonce.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)nonce_bytes.length;

		for (int i = 0; i < nonce_bytes.length; ++i) {
			buffer[n++] = nonce_bytes[i];
		}

		buffer[n++] = 0;
		buffer[n++] = 2;

		{
			// Attribute 2 holds ByteArrayUtil.encode applied to nonce, own number and password,
			// appended in that order. Changing the order changes the bytes sent.
			ByteArray byteArray = new ByteArray(100);

			{
				ByteArray ba = new ByteArray(100);

				ba.append(nonce);
				ba.append(DialerService.getUserNumber());
				ba.append(DialerService.getPassword());

				{
					ByteArrayUtil.encode(byteArray, ba);
				}
			}

			byte[] data = byteArray.getBytes();
			buffer[n++] = 0;
			buffer[n++] = (byte)data.length;

			for (int i = 0; i < data.length; ++i) {
				buffer[n++] = data[i];
			}
		}

		/* E2E_SUBSCRIBER_NAME */
		buffer[n++] = 0;
		buffer[n++] = (byte)160;
		byte[] buddy_user_bytes = number.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)buddy_user_bytes.length;

		for (int i = 0; i < buddy_user_bytes.length; ++i) {
			buffer[n++] = buddy_user_bytes[i];
		}

		buffer[lengthPos + 0] = (byte)((n >> 8) & 0xFF);
		buffer[lengthPos + 1] = (byte)((n >> 0) & 0xFF);

		return n;
	}

	/**
	 * The send comes first, then an empty PendingKeyResponse is registered under the number so the
	 * handler can record replies. Then a BuddyFetchTask thread starts, and it is stored in
	 * E2EState.pendingRequests so the handler can interrupt it. If any step throws, the steps
	 * after it are skipped.
	 */
	public static void sendBuddyNonceRequest(String subscriberNumber) {
		try {
			DebugLogger.log("E2EPublicKeyResponse", "sendE2ENonceRequestForBuddy: " + subscriberNumber);

			byte[] buffer = new byte[1000];
			int length = writeBuddyNonceRequest(buffer, subscriberNumber);
			DatagramPacket packet = new DatagramPacket(buffer, length);
			packet.setSocketAddress(sipProvider.serverAddress);

			sipProvider.sendPacket(packet);

			PendingKeyResponse pendingResponse = new PendingKeyResponse(subscriberNumber, null);
			KeyResponseHandler.addPendingResponse(subscriberNumber, pendingResponse);

			// BuddyFetchTask is an inner class, so it is created through pendingResponse and reads
			// that instance's response fields.
			Thread thread = new Thread(pendingResponse.new BuddyFetchTask());
			E2EState.pendingRequests.put(subscriberNumber, thread);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only sends, because the pending entry and the retry thread already exist from
	 * sendBuddyNonceRequest.
	 */
	public static void sendBuddyPublicKeyRequest(String nonce, String subscriberNumber) {
		try {
			DebugLogger.log("E2EPublicKeyResponse", "sendE2EPublicKeyRequestForBuddy: " + nonce);

			byte[] buffer = new byte[1000];
			int length = writeBuddyKeyRequest(buffer, nonce, subscriberNumber);
			DatagramPacket packet = new DatagramPacket(buffer, length);
			packet.setSocketAddress(sipProvider.serverAddress);

			sipProvider.sendPacket(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  Sending request for nonce for group.
	 */

	public static int writeGroupNonceRequest(byte[] buffer, String groupId)
	{
		// Same layout as the buddy version, with the group id under type 63. For own number "1234"
		// and group "g1", n = 4 + 8 + 6 = 18.
		int n = 0;

		buffer[n++] = 0;
		buffer[n++] = 110;

		int lengthPos = n;
		buffer[n++] = 0;
		buffer[n++] = 0;

		buffer[n++] = 0;
		buffer[n++] = 1;

		String my_user_number = DialerService.getUserNumber();
		byte[] my_user_bytes = my_user_number.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)my_user_bytes.length;

		for (int i = 0; i < my_user_bytes.length; ++i) {
			buffer[n++] = my_user_bytes[i];
		}

		/* E2E_GROUP_ID */
		buffer[n++] = 0;
		buffer[n++] = (byte)63;
		byte[] groupIdBytes = groupId.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)groupIdBytes.length;

		for (int i = 0; i < groupIdBytes.length; ++i) {
			buffer[n++] = groupIdBytes[i];
		}

		buffer[lengthPos + 0] = (byte)((n >> 8) & 0xFF);
		buffer[lengthPos + 1] = (byte)((n >> 0) & 0xFF);

		return n;
	}

	public static int writeGroupKeyRequest(byte[] buffer, String nonce, String groupId)
	{
		int n = 0;

		buffer[n++] = 0;
		buffer[n++] = 110;

		int lengthPos = n;
		buffer[n++] = 0;
		buffer[n++] = 0;

		buffer[n++] = 0;
		buffer[n++] = 1;

		String my_user_number = DialerService.getUserNumber();
		byte[] my_user_bytes = my_user_number.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)my_user_bytes.length;

		for (int i = 0; i < my_user_bytes.length; ++i) {
			buffer[n++] = my_user_bytes[i];
		}

		buffer[n++] = 0;
		buffer[n++] = 5;

		byte[] nonce_bytes = nonce.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)nonce_bytes.length;

		for (int i = 0; i < nonce_bytes.length; ++i) {
			buffer[n++] = nonce_bytes[i];
		}

		buffer[n++] = 0;
		buffer[n++] = 2;

		{
			ByteArray byteArray = new ByteArray(100);

			{
				ByteArray ba = new ByteArray(100);

				ba.append(nonce);
				ba.append(DialerService.getUserNumber());
				ba.append(DialerService.getPassword());

				{
					ByteArrayUtil.encode(byteArray, ba);
				}
			}

			byte[] data = byteArray.getBytes();
			buffer[n++] = 0;
			buffer[n++] = (byte)data.length;

			for (int i = 0; i < data.length; ++i) {
				buffer[n++] = data[i];
			}
		}

		/* E2E_GROUP_ID */
		buffer[n++] = 0;
		buffer[n++] = (byte)63;
		byte[] groupIdBytes = groupId.getBytes();
		buffer[n++] = 0;
		buffer[n++] = (byte)groupIdBytes.length;

		for (int i = 0; i < groupIdBytes.length; ++i) {
			buffer[n++] = groupIdBytes[i];
		}

		buffer[lengthPos + 0] = (byte)((n >> 8) & 0xFF);
		buffer[lengthPos + 1] = (byte)((n >> 0) & 0xFF);

		return n;
	}

	/**
	 * Same steps as sendBuddyNonceRequest, with the PendingKeyResponse holding only the group id
	 * and a GroupFetchTask started for it.
	 */
	public static void sendGroupNonceRequest(String groupId) {
		try {
			DebugLogger.log("E2EPublicKeyResponse", "sendE2ENonceRequestForGroup: " + groupId);

			byte[] buffer = new byte[1000];
			int length = writeGroupNonceRequest(buffer, groupId);
			DatagramPacket packet = new DatagramPacket(buffer, length);
			packet.setSocketAddress(sipProvider.serverAddress);

			sipProvider.sendPacket(packet);

			PendingKeyResponse pendingResponse = new PendingKeyResponse(null, groupId);
			KeyResponseHandler.addPendingResponse(groupId, pendingResponse);

			Thread thread = new Thread(pendingResponse.new GroupFetchTask());
			E2EState.pendingRequests.put(groupId, thread);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendGroupPublicKeyRequest(String nonce, String groupId) {
		try {
			DebugLogger.log("E2EPublicKeyResponse", "sendE2EPublicKeyRequestForGroup: " + nonce);

			byte[] buffer = new byte[1000];
			int length = writeGroupKeyRequest(buffer, nonce, groupId);
			DatagramPacket packet = new DatagramPacket(buffer, length);
			packet.setSocketAddress(sipProvider.serverAddress);

			sipProvider.sendPacket(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
