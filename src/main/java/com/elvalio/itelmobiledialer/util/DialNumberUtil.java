/*
 * Prefixes a dialled number with a stored access number so the call goes out through the carrier's
 * call-through service.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

/**
 * Builds what the carrier dials for a call placed through it (call-through).
 */
public final class DialNumberUtil {

    /**
     * Returns the stored access number (pref "access"), a pause, then the number, so the carrier
     * dials the access number and the number follows as tones. With no access number stored the
     * number is returned as given.
     */
    public static String format(String number, SharedPreferences prefs) {
        String accessNumber = prefs.getString("access", "");
        if (accessNumber.length() == 0) {
            return number;
        }
        // PAUSE is a comma, so access A and number N give A,N and the dialler waits before sending
        // N.
        return accessNumber + PhoneNumberUtils.PAUSE + number;
    }
}
