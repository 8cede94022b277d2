/*
 * Receives any broadcast and answers by sending a fixed text through
 * IntentUtil.sendMessageBroadcast, then logs a warning; the incoming intent's contents are never
 * read.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.IntentUtil;

public class ActionReceiver extends BroadcastReceiver {

	public ActionReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		IntentUtil.sendMessageBroadcast(context, "Some Message");
		Log.w("Notification", "Send broadcast from action receiver");

	}
}
