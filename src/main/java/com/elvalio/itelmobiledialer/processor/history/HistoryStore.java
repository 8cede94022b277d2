/*
 * Shared state for one history fetch: request parameters, latest nonce, per-sequence receipt
 * flags, and messages kept by callId and grouped per conversation key.
 */
package com.elvalio.itelmobiledialer.processor.history;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class HistoryStore {
	
	final class HistoryMessage {
		String sender, recipient, text;
		long timestamp;
		int status;
		String messageGroupId;
		String callId;
		int editCount = 0;
		long futureTimestamp = 0;
		int partIndex = 0;
		int partCount = 0;
		int totalPackets = -1;
	}
	String username, fromUser, groupId, nonce;
	/**
	 * Index seqNum-1 is set when that packet arrives; receivedCount counts distinct flags set.
	 */
	boolean[] received;
	int receivedCount;
	int totalPackets;
	Comparator<HistoryMessage> order;
	HashMap<String, HistoryMessage> messagesById;
	LinkedHashMap<String, ArrayList<HistoryMessage>> conversations;
	
}
