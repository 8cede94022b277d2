package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Holder for one call record. status, startTime and endTime start at 0.
 */
public final class CallEntry
{
	public String number;
	public long time;
	public short status = 0;
	public String callId;
	public double rate;
	public boolean isMissed;
	public long startTime = 0;
	public long endTime = 0;
	public boolean isVideo = false;
}
