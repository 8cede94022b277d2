package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store in the shared "MobileDialer" preferences file,
 * not scoped to the current session.
 */
public final class GlobalPrefs {

    private static SharedPreferences prefs = null;

    /**
     * Must be called before any other method of this class.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Can only store true; getFlag returns false for keys never set.
     */
    public static void setFlag(String key) {
        prefs.edit().putBoolean(key, true).apply();
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static boolean getFlag(String key) {
        return prefs.getBoolean(key, false);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
}
