package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Progress record for one file. status starts at 1.
 */
public final class FileSender
{
	public String callId;
	public String fileName;
	public String mimeType;
	public long startTime;
	public long sizeOfTheFile;
	public short status = 1;
}
