/*
 * Parses history response datagrams made of records, each a 2-byte big-endian code and a 2-byte
 * length followed by the value, and turns complete field sets into HistoryMessage entries in the
 * shared HistoryStore. A packet that carries a nonce is answered with a request built by
 * buildPacket and sent through the SIPProvider. Any other packet marks its sequence number in the
 * store's receipt flags and interrupts the worker thread. processResponse dereferences store,
 * provider and worker, so all three must be set before it is called.
 */
package com.elvalio.itelmobiledialer.processor.history;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;

public final class HistoryFetcher {

	private HistoryStore store;
	private SIPProvider provider;
	/**
	 * Interrupted by processResponse after every packet that carries no nonce.
	 */
	Thread worker;

	/**
	 * Writes the request into buff and returns its length; every field after the 6-byte header is
	 * a 2-byte code, a zero high length byte and a one-byte length, so values longer than 255
	 * bytes get a truncated length, and buff must hold everything (the caller passes 1000 bytes).
	 */
	private static int buildPacket(byte[] buff, String nonce, String username, String fromUser, String groupId) {

		buff[0] = 0x00;
		buff[1] = 0x62;

		buff[4] = 0x00;
		buff[5] = 0x01;

		int next = 6;
		byte[] data = DialerService.getUserNumber().getBytes();
		buff[next++] = 0;
		buff[next++] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			buff[next++] = data[i];

		buff[next++] = 0x00;
		buff[next++] = 0x05;

		data = nonce.getBytes();
		buff[next++] = 0;
		buff[next++] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			buff[next++] = data[i];

		buff[next++] = 0x00;
		buff[next++] = 0x02;

		// The value under code 0x02 is ByteArrayUtil.encode applied to nonce, user number and
		// password joined in that order.
		ByteArray encrypted = new ByteArray(100);
		ByteArray ba = new ByteArray(100);
		ba.append(nonce).append(DialerService.getUserNumber()).append(DialerService.getPassword());
		ByteArrayUtil.encode(encrypted, ba);
		data = encrypted.getBytes();
		buff[next++] = 0;
		buff[next++] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			buff[next++] = data[i];

		buff[next++] = 0x00;
		buff[next++] = 0x3D;
		data = fromUser.getBytes();
		buff[next++] = 0;
		buff[next++] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			buff[next++] = data[i];

		buff[next++] = 0x00;
		buff[next++] = 0x43;
		data = username.getBytes();
		buff[next++] = 0;
		buff[next++] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			buff[next++] = data[i];

		// The group record is written only for a non-empty groupId; null or "" leaves it out.
		if (groupId != null && groupId.length() > 0) {
			buff[next++] = 0x00;
			buff[next++] = 0x3F;
			data = groupId.getBytes();
			buff[next++] = 0;
			buff[next++] = (byte) data.length;
			for (int i = 0; i < data.length; i++)
				buff[next++] = data[i];
		}

		// total length goes into bytes 2..3
		buff[2] = (byte) ((next >> 8) & 0xFF);
		// The length includes the 4 header bytes; for next = 40 bytes 2..3 become 0x00, 0x28.
		buff[3] = (byte) (next & 0xFF);

		return next;
	}

	public final void processResponse(byte[] packet) {

		if (packet == null || packet.length < 4) {
			return;
		}
		// The declared length is capped at the real array size, so a header claiming 500 bytes on
		// a 300-byte packet parses only 300; records start after the 4 header bytes.
		int len = Math.min(((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF), packet.length);
		int off = 4;
		int seqNum = -1;
		String nonce = null;
		String sender = null;
		String recipient = null;
		String body = null;
		String callId = null;
		String timestamp = null;
		String messageGroupId = null;
		int status = -1;
		int editCount = -1;
		String futureTimestamp = null;
		String partIndex = null;
		String partCount = null;
		int totalPackets = -1;

		// A record needs 4 bytes of code and length, so the loop stops when fewer remain.
		while (off + 4 <= len) {
			int code = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
			int length = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
			// A record claiming more bytes than remain ends parsing and the rest of the packet is
			// ignored.
			if (length > len - off) {
				break;
			}

			// A nonce is also copied to store.nonce, and its presence decides at the end that a
			// request is sent instead of recording a sequence.
			if (code == 0x05 && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				Log.v("IMHistoryFetch", "PASSWORD_NONCE: " + value.toString());
				nonce = value.toString();
				store.nonce = nonce;
				off += length;
			} else if (code == 0x3D && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				String val = value.toString();
				sender = val;
				Log.v("IMHistoryFetch", "FROM_USER: " + val);
				off += length;
			} else if (code == 0x3E && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				String val = value.toString();
				recipient = val;
				Log.v("IMHistoryFetch", "TO_USER: " + val);
				off += length;
			} else if (code == 0x40 && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				String val = value.toString();
				body = val;
				Log.v("IMHistoryFetch", "MESSAGE: " + val);
				off += length;
			} else if (code == 0x41 && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				String val = value.toString();
				callId = val;
				Log.v("IMHistoryFetch", "CALL_ID: " + val);
				off += length;
			} else if (code == 0x42 && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				String val = value.toString();
				timestamp = val;
				Log.v("IMHistoryFetch", "TIME_STAMP: " + val);
				off += length;
			} else if (code == 0x03 && length >= 2) {
				// Numeric records take a big-endian value from their first two bytes, for example
				// 0x01 0x2C gives 300, and advance off by exactly two.
				status = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "STATUS: " + status);
			} else if (code == 0x3F && length > 0) {
				ByteArray value = new ByteArray(packet, off, length);
				off += length;
				messageGroupId = value.toString();
				Log.v("IMHistoryFetch", "GROUP_ID: " + value.toString());

			} else if(code == 0x44 && length > 0){
				ByteArray value = new ByteArray(packet, off, length);
				// A value such as "3/5" gives partIndex "3" and partCount "5"; without a slash
				// partCount keeps its earlier value.
				String[] parts = value.toString().split("/");
				partIndex = parts[0];
				if (parts.length > 1) {
					partCount = parts[1];
				}
				Log.v("IMHistoryFetch", "MULTI_PART: " + partIndex);
				off += length;
			} else if(code == 0x45 && length >= 2){
				editCount = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "EDIT_COUNT: " + editCount);
			} else if(code == 0x46 && length > 0){
				ByteArray value = new ByteArray(packet, off, length);
				futureTimestamp = value.toString();
				Log.v("IMHistoryFetch", "FUTURE_TIME_STAMP: " + futureTimestamp);
				off += length;
			}else if(code == 0x47 && length >= 2){
				totalPackets = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + totalPackets);
			}
			else if(code == 0x17 && length >= 2){
				// The receipt array is sized only by the first packet carrying this record; later
				// totals are logged but change nothing.
				int total = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				if (store.received == null) {
					store.received = new boolean[total];
					store.totalPackets = total;
					
				}
				Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + total);
			}
			else if(code == 0x18 && length >= 2){
				seqNum = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "CURRENT_PACKET_SEQ: " + seqNum);
			} else {
				off += length;
			}
			
			// Checked after every record, so fields can arrive in any order and one packet can
			// yield several messages; all seven required fields must be present.
			if (sender != null && recipient != null && body != null
					&& timestamp != null && status != -1 && messageGroupId != null && callId!=null) {
				
				HistoryStore.HistoryMessage msg = store.new HistoryMessage();
				msg.sender = sender;
				msg.recipient = recipient;
				msg.text = body;
				// A non-numeric timestamp, part or future timestamp value throws
				// NumberFormatException out of processResponse.
				msg.timestamp = Long.parseLong(timestamp);
				msg.status = status;
				msg.messageGroupId = messageGroupId;
				msg.callId = callId;
				
				if(partCount!=null){
					msg.partCount = Integer.parseInt(partCount);
				}
				if(partIndex!=null){
					msg.partIndex = Integer.parseInt(partIndex);
				}
				if(editCount != -1){
					msg.editCount = editCount;
				}
				if(futureTimestamp != null){
					msg.futureTimestamp = Long.parseLong(futureTimestamp);
				}
				if(totalPackets != -1){
					msg.totalPackets = totalPackets;
				}

				// The key joins sender, recipient and timestamp as text, e.g. "100", "200" and 5
				// give "1002005".
				String conversationKey = msg.sender + msg.recipient + msg.timestamp;
				// A callId already stored causes the whole message to be dropped.
				if(!store.messagesById.containsKey(msg.callId)){
					store.messagesById.put(msg.callId, msg);
					if (!store.conversations.containsKey(conversationKey)) {
						store.conversations.put(conversationKey,
								new ArrayList<HistoryStore.HistoryMessage>());
				}
				store.conversations.get(conversationKey).add(msg);
					// The list is re-sorted with store.order after each insertion, so order must
					// be non-null.
					Collections.sort(store.conversations.get(conversationKey), store.order);
					
				}

				// Message fields are reset for the next message in the same packet; nonce and
				// seqNum persist for the end of the method.
				callId = null;
				timestamp = null;
				body = null;
				sender = null;
				recipient = null;
				partIndex = null;
				partCount = null;
				editCount = -1;
				totalPackets = -1;
				messageGroupId = null;
				status = -1;
				futureTimestamp = null;

			}

		}
		
		
		// In the nonce branch no sequence is recorded and the worker is not interrupted.
		if(nonce!=null){
			byte[] buff = new byte[1000];
			int size = buildPacket(buff, nonce, store.username, store.fromUser, store.groupId);
			DatagramPacket request = new DatagramPacket(buff, size);
			request.setSocketAddress(provider.serverAddress);
			provider.sendPacket(request);
		}
		else{
			// Sequence numbers are 1-based: seqNum 3 sets received[2]; out-of-range or repeated
			// numbers leave receivedCount unchanged.
			if(store.received != null && seqNum >= 1 && seqNum <= store.received.length
					&& !store.received[seqNum-1]){
				
				store.received[seqNum-1] = true;
				store.receivedCount++;
				
			}
			
			// Runs for every non-nonce packet, even when no sequence was recorded.
			worker.interrupt();
		}
	}

}
