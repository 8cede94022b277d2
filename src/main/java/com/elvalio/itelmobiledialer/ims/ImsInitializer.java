/*
 * Keeps the messaging stores in one place. It has a start-up init that opens the preference and
 * badge stores, plus draft helpers that keep each conversation's unsent text in the account's
 * profile preferences under a per-conversation key.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;

import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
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
		// GlobalPrefs, MissedCallCounter and UnseenImsNotifier are each set up once, with the same
		// context.
		GlobalPrefs.init(context);
		MissedCallCounter.init(context);
		UnseenImsNotifier.init(context);
	}

	/**
	 * Keeps the unsent text of a conversation (key: its number or group id) for the account, to
	 * be put back in the input when the conversation opens again.
	 */
	public static void saveDraft(String key, String text) {
		// The key is the conversation key with DRAFT appended; for example, key "12345" is stored
		// as "12345DRAFT".
		ProfilePrefs.setString(key + "DRAFT", text);
	}

	/**
	 * The draft kept for the conversation, or "" when there is none; it is forgotten, so a
	 * conversation left with an empty input has none the next time.
	 */
	public static String takeDraft(String key) {
		String draft = ProfilePrefs.getString(key + "DRAFT", "");
		// Removed right after reading, so a second call for the same key returns "".
		ProfilePrefs.removeKey(key + "DRAFT");
		return draft;
	}
}
