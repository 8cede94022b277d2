/*
 * Stores each incoming SMS as a row in the app's messages table. The PDUs in the intent are
 * decoded, their bodies are joined into one text, and the first part gives the sender and
 * timestamp for the row. A row that already has the same date, sender and body is skipped, so a
 * repeated delivery adds nothing. After the write, observers of three content URIs are notified,
 * and the badge is updated even if the write throws; every exception is printed and swallowed.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.util.AppStateUtil;

public class SMSReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			context.getApplicationContext().getSharedPreferences("MobileDialer",
							Context.MODE_PRIVATE);
			DataHelper dataHelper = DataHelper
					.getInstance(context);

			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
			{
				Bundle bundle = intent.getExtras();
				// A multi-part message arrives as several PDUs in this array, one per part, in
				// order.
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++)
				{
					final byte[] pdu = (byte[]) pdus[i];
					messages[i] = SmsMessage.createFromPdu(pdu);
				}
				String senderNumber = messages[0].getDisplayOriginatingAddress();
				int notification = 1;

				// The notification flag is 0 only when smsNotificationsOn is set and the sender,
				// without "+", matches MessageFragment.currentNumber ignoring case; otherwise it
				// stays 1.
				if (MessageFragment.smsNotificationsOn
						&& senderNumber != null
						&& senderNumber.replaceAll("[+]", "").equalsIgnoreCase(
								MessageFragment.currentNumber))
				{
					notification = 0;
				}

				String number = messages[0].getOriginatingAddress();
				long date = messages[0].getTimestampMillis();

				StringBuffer body = new StringBuffer();
				for (final SmsMessage message : messages)
				{
					body.append(message.getDisplayMessageBody());
				}

				// The sender as the row stores it, without "+".
				String storedNumber = (number != null) ? number.replaceAll("[+]", "")
						: "Unknown Number";

				// The duplicate check uses the same stored sender form and joined body that the
				// row will hold, so it matches rows written here.
				boolean isMessageExists = dataHelper.isMessagePresent(date, storedNumber, body.toString());
				if (isMessageExists)
				{
					return;
				}
				ContentValues values;
				try
				{
					values = new ContentValues();

					values.put("number", storedNumber);

					values.put("date", date);

					values.put("notification", notification);

					values.put("messagecontent", body.toString());

					values.put("messagetype", (short) 4);

					// Made from the raw sender plus the current time in milliseconds, so two
					// messages from one sender get different values.
					values.put("callerid", number + System.currentTimeMillis());

					values.put("deliverystatus", (short) 200);
					values
							.put("received",
									System.currentTimeMillis());

					// replace inserts the row, or replaces a row it conflicts with on a unique
					// constraint; it returns -1 on error instead of throwing.
					long rowId = dataHelper.writableDatabase.replace(
							"messages", null, values);

					Log.d("message inserted",rowId+"");

					dataHelper.appContext
							.getContentResolver()
							.notifyChange(
									DataHelper.MESSAGES_URI,
									null);
					dataHelper.appContext
							.getContentResolver()
							.notifyChange(
									DataHelper.SUBSCRIBER_URI,
									null);
					dataHelper.appContext
							.getContentResolver()
							.notifyChange(
									DataHelper.MESSAGES_HISTORY_URI,
									null);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs after a write attempt whether it succeeded or threw, but not for a
					// duplicate, which returns before this try.
					AppStateUtil.updateBadge();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
