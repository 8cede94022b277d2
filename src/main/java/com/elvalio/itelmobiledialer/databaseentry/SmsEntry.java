/*
 * A plain holder of one logged SMS's text, numbers, start and expiry times and delivery status; it
 * has no behaviour.
 */
package com.elvalio.itelmobiledialer.databaseentry;

/**
 * An outgoing SMS as SmsHandler logs it in the messages table. deliveryStatus starts at 1.
 */
public final class SmsEntry
{
	public String content;
	public String number;
	public String callerId;
	public long startTime;
	public long expiryTime;
	public short deliveryStatus = 1;
}
