/*
 * Keeps per-user account settings in a SharedPreferences file named "ACCOUNT_PREFERENCE" plus the
 * current user number, held in one static field that every getter and setter shares.
 * applyFirstLaunchDefaults must run first with a non-blank user number, because until then the
 * field is null and every other method dereferences it. On a user's first launch it writes default
 * privacy levels, media flags and tone URIs.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;

public final class AccountPreferences {
	/**
	 * Points at the file of whichever user last passed through applyFirstLaunchDefaults; a later
	 * call with another usable number switches every method to that user's file.
	 */
	private static SharedPreferences prefs = null;

	public static void applyFirstLaunchDefaults(Context context) {
		String username = UserSession.getUserNumber();

		// TextUtils.isEmpty rejects null and "", and the trim check rejects numbers made only of
		// spaces; in those cases nothing is set up and prefs keeps its previous value.
		if (!TextUtils.isEmpty(username) && (username.trim().length()) > 0) {
			prefs = context.getSharedPreferences("ACCOUNT_PREFERENCE"
                    + username, Context.MODE_PRIVATE);
			boolean firstLaunch = prefs.getBoolean("FIRST_LAUNCH", true);
			if (firstLaunch) {
				// The flag is cleared before the defaults are written, and each put below is its
				// own asynchronous apply.
				prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
				// profile picture privacy
				putInt("PROFILE_PICTURE_PRIVACY", 0);
				// status privacy
				putInt("STATUS_PRIVACY", 0);
				// media upload download
				putBooleanArray(new boolean[] { true, true, true, true },
						"MEDIA_ON_MOBILE_DATA");
				putBooleanArray(new boolean[] { true, true, true, true },
						"MEDIA_ON_WIFI_DATA");
				// ringtone
				putString("RINGTONE_URI", DefaultRingtone.getDefaultUri());
				// notification sound
				putString("NOTIFICATION_TONE_URI", CallNotificationBuilder.getNotificationToneUri());
			}
		}
	}

	public static int getInt(String preferenceKey) {
		return prefs.getInt(preferenceKey, 0);
	}

	/**
	 * Returns -1 for an absent key, so callers can tell "never set" apart from a stored 0, which
	 * getInt cannot.
	 */
	public static int getIntOrMinusOne(String preferenceKey) {
		return prefs.getInt(preferenceKey, -1);
	}

	public static String getString(String preferenceKey,
			String defaultValue) {
		return prefs.getString(preferenceKey, defaultValue);
	}

	/**
	 * An absent key reads as true, which matches the all-true media defaults.
	 */
	public static boolean getBoolean(String preferenceKey) {
		return prefs.getBoolean(preferenceKey, true);
	}

	public static void putInt(String preferenceKey, int value) {
		prefs.edit().putInt(preferenceKey, value).apply();
	}

	public static void putString(String preferenceKey,
			String value) {
		prefs.edit().putString(preferenceKey, value).apply();
	}

	public static void putBoolean(String preferenceKey,
			boolean value) {
		prefs.edit().putBoolean(preferenceKey, value).apply();
	}

	/**
	 * Maps stored level 0, 1 or 2 to a label string; an unset key reads 0 through getInt and gives
	 * the "everyOne" label, and any other value gives an empty string.
	 */
	public static String getPrivacyLabel(Resources res, String preferenceKey) {
		int intValue = getInt(preferenceKey);
		if (intValue == 0) {
			return res.getString(R.string.everyOne);
		} else if (intValue == 1) {
			return res.getString(R.string.myContacts);
		} else if (intValue == 2) {
			return res.getString(R.string.nobody);
		}
		return "";
	}

	/**
	 * Stores the array as a "Size" key plus one key per element, for example
	 * "MEDIA_ON_WIFI_DATASize" = 4 and "MEDIA_ON_WIFI_DATAIndex0" to "Index3"; the size is always
	 * 4 and only the first four entries are written.
	 */
	private static void putBooleanArray(boolean[] array, String preferenceKey) {
		putInt(preferenceKey + "Size", 4);
		for (int i = 0; i < 4; i++) {
			putBoolean(preferenceKey + "Index" + i, array[i]);
		}
	}
}
