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
	Thread worker;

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
		buff[3] = (byte) (next & 0xFF);

		return next;
	}

	public final void processResponse(byte[] packet) {

		if (packet == null || packet.length < 4) {
			return;
		}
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

		while (off + 4 <= len) {
			int code = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
			int l = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
			if (l > len - off) {
				break;
			}

			if (code == 0x05 && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				Log.v("IMHistoryFetch", "PASSWORD_NONCE: " + value.toString());
				nonce = value.toString();
				store.nonce = nonce;
				off += l;
			} else if (code == 0x3D && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				String val = value.toString();
				sender = val;
				Log.v("IMHistoryFetch", "FROM_USER: " + val);
				off += l;
			} else if (code == 0x3E && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				String val = value.toString();
				recipient = val;
				Log.v("IMHistoryFetch", "TO_USER: " + val);
				off += l;
			} else if (code == 0x40 && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				String val = value.toString();
				body = val;
				Log.v("IMHistoryFetch", "MESSAGE: " + val);
				off += l;
			} else if (code == 0x41 && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				String val = value.toString();
				callId = val;
				Log.v("IMHistoryFetch", "CALL_ID: " + val);
				off += l;
			} else if (code == 0x42 && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				String val = value.toString();
				timestamp = val;
				Log.v("IMHistoryFetch", "TIME_STAMP: " + val);
				off += l;
			} else if (code == 0x03 && l >= 2) {
				status = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "STATUS: " + status);
			} else if (code == 0x3F && l > 0) {
				ByteArray value = new ByteArray(packet, off, l);
				off += l;
				messageGroupId = value.toString();
				Log.v("IMHistoryFetch", "GROUP_ID: " + value.toString());

			} else if(code == 0x44 && l > 0){
				ByteArray value = new ByteArray(packet, off, l);
				String tmp = value.toString();
				String[] parts = tmp.split("/");
				partIndex = parts[0];
				if (parts.length > 1) {
					partCount = parts[1];
				}
				Log.v("IMHistoryFetch", "MULTI_PART: " + partIndex);
				off += l;
			} else if(code == 0x45 && l >= 2){
				editCount = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "EDIT_COUNT: " + editCount);
			} else if(code == 0x46 && l > 0){
				ByteArray value = new ByteArray(packet, off, l);
				futureTimestamp = value.toString();
				Log.v("IMHistoryFetch", "FUTURE_TIME_STAMP: " + futureTimestamp);
				off += l;
			}else if(code == 0x47 && l >= 2){
				totalPackets = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + totalPackets);
			}
			else if(code == 0x17 && l >= 2){
				int total = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				if (store.received == null) {
					boolean[] flags = new boolean[total];
					store.received = flags;
					store.totalPackets = total;
					
				}
				Log.v("IMHistoryFetch", "TOTAL_PACKET_COUNT: " + total);
			}
			else if(code == 0x18 && l >= 2){
				seqNum = ((packet[off++] & 0xFF) << 8) | (packet[off++] & 0xFF);
				Log.v("IMHistoryFetch", "CURRENT_PACKET_SEQ: " + seqNum);
			} else {
				off += l;
			}
			
			if (sender != null && recipient != null && body != null
					&& timestamp != null && status != -1 && messageGroupId != null && callId!=null) {
				
				HistoryStore.Message2 msg = store.new Message2();
				msg.sender = sender;
				msg.recipient = recipient;
				msg.text = body;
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

				String sid = msg.sender + msg.recipient + msg.timestamp;
				if(!store.messagesById.containsKey(msg.callId)){
					store.messagesById.put(msg.callId, msg);
					if (!store.conversations.containsKey(sid)) {
						store.conversations.put(sid,
								new ArrayList<HistoryStore.Message2>());
				}
				store.conversations.get(sid).add(msg);
					Collections.sort(store.conversations.get(sid), store.order);
					
				}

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
		
		
		if(nonce!=null){
			byte[] buff = new byte[1000];
			int size = buildPacket(buff, nonce, store.username, store.fromUser, store.groupId);
			DatagramPacket packet1 = new DatagramPacket(buff, size);
			packet1.setSocketAddress(provider.serverAddress);
			provider.sendPacket(packet1);
		}
		else{
			if(store.received != null && seqNum >= 1 && seqNum <= store.received.length
					&& !store.received[seqNum-1]){
				
				store.received[seqNum-1] = true;
				store.receivedCount++;
				
			}
			
			worker.interrupt();
		}
	}

}
