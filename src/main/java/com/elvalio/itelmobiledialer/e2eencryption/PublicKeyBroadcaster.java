/*
 * Routes key-fetch requests through a local broadcast so that the network work runs on a separate
 * thread. The request methods send an intent only when sipProvider is set and the database lacks
 * keys for the target. Once registered, the receiver starts a new thread for each intent, which
 * begins the nonce round in E2EMessenger.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

public final class PublicKeyBroadcaster {

	/**
	 * Each matching intent gets a fresh thread, so the send does not run on the thread that
	 * delivers the broadcast.
	 */
	public static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if ("get_public_key_for_buddy".equals(intent.getAction())) {
				Thread thread = new Thread(new BuddyKeyRequestRunnable(intent.getStringExtra("user_name_of_buddy")));
				thread.start();
			}
			else if ("get_public_key_for_group".equals(intent.getAction())) {
				Thread thread = new Thread(new GroupKeyRequestRunnable(intent.getStringExtra("group_id")));
				thread.start();
			}
		}
	};

	/**
	 * Must run before any request method; otherwise their broadcasts reach no receiver and are
	 * lost.
	 */
	public static void registerReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("get_public_key_for_buddy");
		filter.addAction("get_public_key_for_group");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	public static void unregisterReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 *  Public key requester sending broadcasts.
	 */

	public static void requestBuddyPublicKey(Context context, String subscriberNumber) {
		// The database check runs before the empty-number check. Nothing is sent when keys are
		// already stored or sipProvider is null.
		if (E2EMessenger.sipProvider != null && !DataHelper.getInstance(context).hasBuddyKeys(subscriberNumber)) {
			if (subscriberNumber != null && subscriberNumber.length() > 0)  {
				Intent intent = new Intent("get_public_key_for_buddy");
				intent.putExtra("user_name_of_buddy", subscriberNumber);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Same checks as the buddy version, applied to groupId.
	 */
	public static void requestGroupPublicKey(Context context, String groupId) {
		if (E2EMessenger.sipProvider != null && !DataHelper.getInstance(context).hasGroupKeys(groupId)) {
			if (groupId != null && groupId.length() > 0) {
				Intent intent = new Intent("get_public_key_for_group");
				intent.putExtra("group_id", groupId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}
	}

	private static final class BuddyKeyRequestRunnable implements Runnable
	{
		private String subscriberNumber;

		public BuddyKeyRequestRunnable(String subscriberNumber)
		{
			this.subscriberNumber = subscriberNumber;
		}

		public final void run() {
			E2EMessenger.sendBuddyNonceRequest(this.subscriberNumber);
		}
	}

	private static final class GroupKeyRequestRunnable implements Runnable
	{
		private String groupId;

		public GroupKeyRequestRunnable(String groupId)
		{
			this.groupId = groupId;
		}

		public final void run() {
			E2EMessenger.sendGroupNonceRequest(this.groupId);
		}
	}
}
