/*
 * A plain holder with three public string fields and no behaviour.
 */
package com.elvalio.itelmobiledialer.databaseentry;

/**
 * Text, number and caller id of one stored one-to-one message.
 */
public final class MessageInfo
{
	public String content;
	public String number;
	public String callerId;
}
