package com.elvalio.itelmobiledialer.ims;

import android.content.Context;

import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.UnseenImsNotifier;

/**
 * Sets up the stores that messaging and the dashboard badges use; part of the start-up sequence
 * after log-in and sign-up.
 */
public final class ImsInitializer {

	/**
	 * Opens the shared preferences and the broadcast managers of the missed-call and unseen
	 * message badges.
	 */
	public static void init(Context context) {
		GlobalPrefs.init(context);
		MissedCallCounter.init(context);
		UnseenImsNotifier.init(context);
	}
}
