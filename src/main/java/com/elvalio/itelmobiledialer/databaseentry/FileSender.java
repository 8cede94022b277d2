package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Progress record for one file. status starts at 1.
 */
public final class FileSender
{
	public String callId;
	public String filePath;
	public String mimeType;
	public long bytesSent;
	public long fileSize;
	public short status = 1;
}
