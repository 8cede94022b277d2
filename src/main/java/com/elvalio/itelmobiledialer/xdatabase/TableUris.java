/*
 * Fixed sqlite-scheme URIs under one authority, one per table, parsed once when the class loads;
 * they serve as the keys on which change notifications are sent and observed.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.net.Uri;

/**
 * Each URI's last path segment names a table; CALL_LOG ends in "log", the table clearCallLog
 * empties. Renaming a segment changes every comparison against these constants.
 */
public final class TableUris {

	public static final Uri CALL_LOG = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/log");
	
	/**
	 * SMS_LOG, TOPUP_LOG and RECHARGE_TABLE are not among the URIs that XUriChangeNotifier can
	 * notify.
	 */
	public static final Uri SMS_LOG = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/sms_log");

	public static final Uri SUBSCRIBER = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/subscriber");

	public static final Uri MESSAGES = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/messages");

	public static final Uri MESSAGES_HISTORY = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/messages_history");

	public static final Uri TOPUP_LOG = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/topuplog");

	public static final Uri RECHARGE_TABLE = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/recharge_table");

	/**
	 * XUriChangeNotifier's CONTACT type maps here, to the plural path "contacts".
	 */
	public static final Uri CONTACTS = Uri
			.parse("sqlite://com.elvalio.itelmobiledialer/contacts");

    public static final Uri BLOCK = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/block");

    public static final Uri MESSAGE_STATUS = Uri
            .parse("sqlite://com.elvalio.itelmobiledialer/message_status");

}
