/*
 * Preferences kept per user: each user number gets its own file, named MobileDialer followed by
 * that number, which is separate from the GlobalPrefs file. init reads UserSession.getUserNumber()
 * and opens that file. Every getter and setter goes through the static prefs field, so they all
 * need a successful init first. Calling init again after the user number changes moves all later
 * reads and writes to the new user's file.
 */
package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SharedPreferences scoped to the current UserSession key.
 */
public final class ProfilePrefs {

    /**
     * Stays null until init sees a non-blank user number. A later init with a blank number keeps
     * the previously opened file.
     */
    private static SharedPreferences prefs = null;

    /**
     * Opens the preferences for the current session key; does nothing when the key is empty.
     */
    public static void init(Context context) {
        String sipIdentity = UserSession.getUserNumber();
        // isEmpty rejects null and zero-length numbers, and the trim check also rejects numbers
        // made only of whitespace.
        if (!TextUtils.isEmpty(sipIdentity) && sipIdentity.trim().length() > 0) {
            prefs = context.getSharedPreferences(
                    "MobileDialer" + sipIdentity, Context.MODE_PRIVATE);
        }
    }

    public static void setString(String key, String value) {
        // The setters use apply(), which updates the in-memory values at once and writes to disk
        // in the background, so a following get already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static long getLong(String key) {
        // Unlike the other getters, this one takes no default: a missing key returns -1.
        return prefs.getLong(key, -1L);
    }

    public static void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }
}
