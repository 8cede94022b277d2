/*
 * Mutable progress for a blocklist sync: ready flag, nonce, sequence numbers seen, expected total
 * and collected blocked numbers.
 */
package com.elvalio.itelmobiledialer.processor.blocklist;

import java.util.HashSet;
import java.util.TreeSet;

public final class SyncState {
	public boolean ready = false;
	public String nonce;
	public int lastSequence = 0;
	public int total = 0;
	public TreeSet<Integer> sequences = new TreeSet<Integer>();
	public HashSet<String> blockedNumbers = new HashSet<String>();
}
