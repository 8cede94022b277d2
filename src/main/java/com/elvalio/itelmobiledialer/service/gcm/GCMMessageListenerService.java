/*
 * Handles incoming GCM data messages, choosing the work by the "type" field. Types "0" and "1"
 * start DialerService. A "1" with a CallID is stored and notified once per call id through
 * storeAndNotifyMessage. A "3" shows a join notification for a number found by the new-signup
 * contacts query, once per process. A "4" stores a message log entry and shows a message
 * notification. Duplicates are filtered through the static lists handledCallIds and
 * signupNotifiedNumbers. Notification texts gather in the shared DialerService.pendingMessages
 * list. Whether a message counts as unseen depends on the static visibility fields of
 * MessageFragment and MessageFragmentGroup.
 */
package com.elvalio.itelmobiledialer.service.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.ProfilePhotos;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileQueueEntry;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.e2eencryption.E2EState;
import com.elvalio.itelmobiledialer.e2eencryption.EncryptionKeys;
import com.elvalio.itelmobiledialer.ims.GroupInfo;
import com.elvalio.itelmobiledialer.ims.LocationRequestDetector;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.AppStateUtil;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class GCMMessageListenerService extends GcmListenerService
{
    public static String pushTextKey = "push_text";
	public static String pushSenderKey = "push_sender";
	public static String pushCallIdKey = "push_callid";
	
	/**
	 * Static, so it lasts only as long as the process; a number is added only after the contacts
	 * query finds it.
	 */
	private final static ArrayList<String> signupNotifiedNumbers = new ArrayList<>();

	@SuppressWarnings("ConstantConditions")
	@Override
	public final void onMessageReceived(String from, Bundle data)
	{
        // The sender only changes what is logged; topic and direct messages are handled the same
        // way below.
        if(from.startsWith("/topics/"))
        {
        	Log.d("GCMMessageListener", "GCM received message from some topics "+from);
        }
        else {
            Log.d("GCMMessageListener", "GCM received message normal downstream message");
        }

		AppLog.logBundle(data);

		String type = data.getString("type");
		String number = data.getString("number");
		String message = data.getString("message");
		String callerId = data.getString("CallID");
		Log.w("GCMMessageListener", "GCM Got Push type: "+type+" from_number: "+number+" message: "+message+" callerId: "+callerId);
        
        // These types are passed to DialerService through the "got_push" extra; a "1" with a CallID
        // is also stored and notified below.
        if(type != null && (type.equals("0") || type.equals("1")))
        {
            /**Start the dialer service to handle the push*/
            Intent intent = new Intent(this, DialerService.class);
            intent.putExtra("got_push", "");
            startService(intent);
        }
		if(type != null && type.equals("1") && callerId!=null)
		{
			// The regex escapes the braces, so the split is on the literal "{{}}"; the part before
			// the first separator is the key used for duplicate checks.
			String[] callIdParts = callerId.split("\\{\\{\\}\\}");
			// A repeated push with the same leading call id part is ignored, so the message is
			// stored and notified only once per process.
			if(!handledCallIds.contains(callIdParts[0]))
			{
				handledCallIds.add(callIdParts[0]);
				storeAndNotifyMessage(number, message, callerId);
			}
		}
		else if(type != null && type.equals("3"))
		{
			/**New signup push*/
			Log.i("GCMMessageListener", "Got Push notification for new signup from: "+number);

			if(!signupNotifiedNumbers.contains(number))
			{
                // The notification is shown only when this query returns at least one row for the
                // number.
                Cursor cursor = XDatabaseManager.ContactInQueries.NewSignupQuery.getContactsByNumbers(new String[]{number});
				try
                {
					if (cursor != null && cursor.moveToFirst())
					{
						// The number is recorded before the preference checks, so it counts as
						// notified even when notifications are turned off.
						signupNotifiedNumbers.add(number);
						CallNotificationBuilder notificationBuilder = CallNotificationBuilder.getInstance(this);
						// Needs a logged-in session and three preferences:
						// USER_READY_FOR_NOTIFICATION defaults to false, while SHOW_NOTIFICATION
						// and POPUP_NOTIFICATION default to true.
						if (UserSession.isLoggedIn() && ProfilePrefs.getBoolean("USER_READY_FOR_NOTIFICATION", false)
								&& ProfilePrefs.getBoolean("SHOW_NOTIFICATION", true)
								&& ProfilePrefs.getBoolean("POPUP_NOTIFICATION", true))
						{
							String displayName = ContactUtil.getContactName(notificationBuilder.context, number);
							Bitmap photo = ProfilePhotos.getProfilePhoto(notificationBuilder.context, number);
							Bitmap largeIcon = ImageUtil.getRoundedBitmap(photo == null ? notificationBuilder.defaultAvatar : photo);
							// An empty push message is replaced by the join text formatted with
							// the app name and a leading space; otherwise the pushed text is shown
							// as is.
							notificationBuilder.setContent(displayName != null ? displayName : number,
									TextUtils.isEmpty(message)
											? String.format(" " + notificationBuilder.context.getString(R.string._has_joined_app_you_can_chat_free),
											notificationBuilder.context.getString(R.string.app_name))
											: message,
									largeIcon, number);

							NotificationManager notificationManager = notificationBuilder.notificationManager;
							// The shared counter is post-incremented, so each signup notification
							// gets its own id and none replaces another.
							int notificationId = CallNotificationBuilder.notificationCounter++;
							NotificationCompat.Builder builder = notificationBuilder.createBuilder();

							Intent intent = new Intent(notificationBuilder.context, MessageActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.putExtra("app.intent.im", "im");
							intent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", notificationBuilder.number);
							// Request code 0 and FLAG_UPDATE_CURRENT mean these PendingIntents
							// share one slot, and the extras are replaced by those of the latest
							// notification.
							PendingIntent contentIntent = PendingIntent.getActivity(notificationBuilder.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

							if (notificationBuilder.largeIcon != null)
							{
								builder.setContentIntent(contentIntent).setLargeIcon(notificationBuilder.largeIcon)
										.setSmallIcon(notificationBuilder.smallIcon)
										.setContentTitle(notificationBuilder.title)
										.setContentText(notificationBuilder.title + " " + notificationBuilder.text)
										.setTicker(notificationBuilder.title + " : " + notificationBuilder.text).setColor(Color.WHITE);
							}
							else
							{
								builder.setContentIntent(contentIntent).setSmallIcon(notificationBuilder.smallIcon)
										.setContentTitle(notificationBuilder.title)
										.setContentText(notificationBuilder.title + " " + notificationBuilder.text)
										.setTicker(notificationBuilder.title + " : " + notificationBuilder.text).setColor(Color.WHITE);
							}
							// Priority is set only on API 16 and later, and the category only on
							// API 21 and later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							{
								builder.setPriority(NotificationCompat.PRIORITY_MIN);
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								builder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
							}
							builder.setAutoCancel(true);

							NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
							style.setBigContentTitle(notificationBuilder.title);
							style.bigText(notificationBuilder.title + notificationBuilder.text);
							builder.setStyle(style);

							Notification notification = builder.build();
							// Vibration and auto-cancel are set on the built notification as well
							// as through the builder.
							notification.defaults |= Notification.DEFAULT_VIBRATE;
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							notificationManager.notify(notificationId, notification);
						}
					}
				}
				finally
				{
					if(cursor!=null)
					{
						cursor.close();
					}
				}
			}
		}
        else if(type != null && type.equals("4"))
        {
			FileQueueEntry entry = new FileQueueEntry();
			entry.content = message;
			// Only a message that contains "file:{{" and ends with "}}" is reduced to its file
			// reference; any other text is stored unchanged.
			if(message.contains("file:{{") && message.endsWith("}}"))
			{
				entry.content = FileNameUtil.extractFileReference(message);
			}

			// An empty sender number falls back to the app name, which then serves as the chat
			// number.
			entry.number = TextUtils.isEmpty(number)?getString(R.string.app_name):number;
			entry.deliveryStatus = 3210;
			entry.timestamp = System.currentTimeMillis();
			entry.messageType = 1;
			entry.groupId = "";
			// Notification 0 when this sender's chat is on screen. groupId is empty here, so the
			// group clause compares "" with the current group id.
			if((MessageFragment.isVisible && entry.groupId.length() == 0
					&& entry.number.equalsIgnoreCase(MessageFragment.currentNumber))
					||(MessageFragmentGroup.isVisible && entry.groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)))
				entry.notification = 0;
			else
				entry.notification = 1;

			// Here the whole CallID is the duplicate key, unlike type "1". A null CallID is
			// recorded too, so only the first type "4" push without one is stored.
			entry.callId = callerId;
			entry.groupId = "";

			if(!handledCallIds.contains(entry.callId))
			{
				handledCallIds.add(entry.callId);

				// The shared list is created on first use and keeps growing, so the notification
				// shows every pending text.
				if(DialerService.pendingMessages != null)
					DialerService.pendingMessages.add(entry.content);
				else
				{
					DialerService.pendingMessages = new ArrayList<>();
					DialerService.pendingMessages.add(entry.content);
				}
				CallNotificationBuilder.getInstance(this).showMessageNotification(entry.number, DialerService.pendingMessages, entry.groupId);
				DataHelper.getInstance(this).createMessageLog(entry);
			}

			// The badge is refreshed even for a duplicate that was skipped.
			AppStateUtil.updateBadge();
		}
	}
	
	/**
	 * Shared by both push branches and by any code that reads this public list.
	 */
	public static ArrayList<String> handledCallIds = new ArrayList<>();

    /**
     * Builds one incoming message entry from a type "1" push, decrypting it when the CallID
     * contains "e2e=1". It stores the entry in the one-to-one or group table, adds a short
     * notification text to DialerService.pendingMessages and shows the notification. The stored
     * content and the notified text may differ.
     */
    private void storeAndNotifyMessage(String number, String message, String callerId)
	{
		String callerName;
		String[] callIdParts = callerId.split("\\{\\{\\}\\}");
		String callIdIn = callIdParts[0];
		FileQueueEntry entry = new FileQueueEntry();
		entry.number = number;
		entry.content = message;
		callerName = "";
		
		boolean e2e  = callerId.contains("e2e=1");
		// The last part containing "grpID=" wins, and substring(6) drops that six-character
		// prefix: "abc{{}}grpID=g1" gives group id "g1".
		if(callerId.contains("grpID=") && callIdParts.length >0)
		{
			for(String part: callIdParts)
			{
				if(part.contains("grpID="))
					callerName = part.substring(6);
			}
		}
					
		// A group not known locally is created with initiator "1", and the UI is asked by local
		// broadcast to query its details.
		if(!TextUtils.isEmpty(callerName) && GroupInfo.load(this, callerName) == null)
		{
			int isInitiator = 1;
			DataHelper.getInstance(this).createGroup(callerId, callerName, "", "", "", 0, ""+isInitiator, e2e?1:0);

			int gotE2EFlag = e2e?1:0;
			Intent query = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

			query.putExtra("QUERY_GROUP_INFO", callerName);
			query.putExtra("e2e", gotE2EFlag);
			LocalBroadcastManager.getInstance(this).sendBroadcast(query);
		}

		if(e2e && message != null)
		{
			if(!TextUtils.isEmpty(callerName))
			{
				// Group messages decrypt only with the group's private key and seed; without them
				// the ciphertext is kept.
				EncryptionKeys encryptionKeys = DataHelper.getInstance(this).getGroupKeys(callerName);

				if(encryptionKeys.groupPrivateKey!=null && encryptionKeys.buddySeed != null)
				{
					//decrypt with the group's keys
					byte[] decryptedBytes = End2EndEncryption.decrypt(message.getBytes(), encryptionKeys.groupPrivateKey, encryptionKeys.buddySeed);
					message = new String(decryptedBytes);
					entry.content = message;
					entry.decrypted = 1;
				}
				else
				{
					// Without keys, the ciphertext is stored with decrypted 0 and the notification
					// shows a placeholder text.
					entry.content = message;
					entry.decrypted = 0;
					message = "You have received a message. Please tap to check.";
				}
			}
			else if(E2EState.pendingNonce!=null && E2EState.pendingSeed!=null){
				byte[] decryptedBytes = End2EndEncryption.decrypt(message.getBytes(), E2EState.pendingPublicKey, E2EState.pendingSeed);
				message = new String(decryptedBytes);
				entry.content = message;
				entry.decrypted = 1;
			}
			else{
				entry.content = message;
				entry.decrypted = 0;
				message = "You have received a message. Please tap to check.";
			}
		}

		// An empty callerName leaves groupId empty, which routes the entry to the one-to-one table
		// below.
		entry.groupId = callerName;
		// Only the leading call id part is stored, the same key that onMessageReceived uses for
		// duplicate checks.
		entry.callId = callIdIn;
		entry.deliveryStatus = 200;
		entry.timestamp = System.currentTimeMillis();
		entry.messageType = 1;
		
		// Notification 0 when this chat is on screen, either the one-to-one chat with this number
		// or the open group with this id.
		if((MessageFragment.isVisible && entry.groupId.length() == 0
				&& entry.number.equalsIgnoreCase(MessageFragment.currentNumber))
				||(MessageFragmentGroup.isVisible && entry.groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)))
			entry.notification = 0;
		else
			entry.notification = 1;
        
        if(entry.content!=null && entry.content.startsWith("sendFILE:{{{") && entry.content.contains(":::::"))
        {
			// The file name is lowercased and resolved under the storage dir. filePath is set
			// only if the path stays inside, so a name like "../x" is ignored.
			String filename  = FileNameUtil.extractFileName(entry.content);
			File file = new File(ProfileStorage.getStorageDir(),filename.toLowerCase());
			if(isInsideDirectory(new File(ProfileStorage.getStorageDir(), "."), file))
			{
				entry.deliveryStatus = 404;
				entry.filePath = file.getAbsolutePath();
			}
        }
        
        // An empty groupId means a one-to-one message. Otherwise it goes to the group table.
        if(TextUtils.isEmpty(entry.groupId))
			DataHelper.getInstance(this).createMessageLog(entry);
        else
		{
			DataHelper.getInstance(this).createGroupMessageLog(entry);
		}
		
		if(DialerService.pendingMessages == null)
			DialerService.pendingMessages = new ArrayList<>();

		// Only the notification text changes here, since entry was already stored. The checks run
		// in order, so a location request is caught before the plain location prefix. For
		// "hi_:::*:::_x" the text before the marker is kept and a quote is added, giving "hi'".
		if(message.startsWith("sticker:{{") && message.endsWith("}}"))
		{
			message = "You have received a sticker";
		}
		else if(LocationRequestDetector.isLocationRequest(message))
		{
			message = getString(R.string.youHaveReceivedLocationRequest);
		}
		else if(message.startsWith("location:{{") && message.endsWith("}}"))
		{
			message = getString(R.string.you_have_received_location_tap_to_see_it);
		}
		else if(message.startsWith("sendFILE:{{{"))
		{
			message = getString(R.string.you_have_received_file_tap_to_see_it);
		}
		else if(message.startsWith("contact:{{"))
		{
			message = getString(R.string.contactInfoReceived);
		}
		else if(message.contains("_:::*:::_"))
		{
			message = message.substring(0, message.indexOf("_:::*:::_"))+"'";
		}

		DialerService.pendingMessages.add(message);

		CallNotificationBuilder.getInstance(this).showMessageNotification(number, DialerService.pendingMessages, callerName);

		AppStateUtil.updateBadge();
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and links are resolved first. The
	 * separator is appended so that "/a/files2" does not count as inside "/a/files". An
	 * IOException gives false, which leaves filePath unset.
	 */
	private static boolean isInsideDirectory(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

}
