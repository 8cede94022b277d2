package com.elvalio.itelmobiledialer.processor.blocklist;

import java.util.HashSet;
import java.util.TreeSet;

public final class SyncState {
	public boolean ready = false;
	public String token;
	public int count = 0;
	public int total = 0;
	public TreeSet<Integer> numbers = new TreeSet<Integer>();
	public HashSet<String> tags = new HashSet<String>();
}
