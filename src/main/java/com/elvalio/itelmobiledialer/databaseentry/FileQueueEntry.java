package com.elvalio.itelmobiledialer.databaseentry;

/**
 * FileSenderQueue reads number, callId and filePath from this to send the file invite.
 */
public final class FileQueueEntry
{
	public String number;
	public String qcid;
	public String callId;
	public String filePath;
	
	public String groupId;
	public String content;
	public String ocid;
	public String quotePreviewContent;
	
	public boolean isGroupMessage;
	public long timestamp;

	public String quoteFromUser;
	public String quoteFilePath;
	
	public short messageType = 0;
	public short notification = 1;
	public short deliveryStatus = 100;
	public int encrypted = 0;
	public int editCount;
	public int decrypted = 1;
}
