package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Holder for one call record. type, startTime and endTime start at 0.
 */
public final class CallEntry
{
	public String number;
	public long date;
	public short type = 0;
	public String callId;
	public double callRate;
	public boolean isMissed;
	public long startTime = 0;
	public long endTime = 0;
	public boolean isVideoCall = false;
	// The other log columns that DialerService.saveCallLog writes.
	public long duration;
	public long callType;
	public String recordFilePath;
}
