package com.elvalio.itelmobiledialer.databaseentry;

/**
 * FileSenderQueue reads number, callId and remoteAddress from this to send the file invite.
 */
public final class FileQueueEntry
{
	public String number;
	public String filePath;
	public String callId;
	public String remoteAddress;
	
	public String callerName;
	public String contactName;
	public String groupId;
	public String content;
	public String mimeType;
	
	public boolean isGroupMessage;
	public long timestamp;

	public String quotePreview;
	public String quoteFromUser;
	
	public short retryCount = 0;
	public short priority = 1;
	public short maxRetries = 100;
	public int messageType = 0;
	public int sequenceNumber;
	public int sendState = 1;
}
