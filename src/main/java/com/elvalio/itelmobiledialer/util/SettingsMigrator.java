/*
 * Applies the first-launch account defaults as a side effect of construction; the object keeps
 * nothing, so creating it is the whole call.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.account.AccountPreferences;

/**
 * Brings the signed-in account's settings up to date when the service starts: an account that
 * has no settings file yet gets the defaults (privacy, media download, ringtone and notification
 * tone), and AccountPreferences is opened on that account's file.
 */
public final class SettingsMigrator {

    public SettingsMigrator(Context context) {
        AccountPreferences.applyFirstLaunchDefaults(context);
    }
}
