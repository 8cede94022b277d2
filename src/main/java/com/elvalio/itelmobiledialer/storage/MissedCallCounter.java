/*
 * Keeps the missed-call count under KEY_MISSED_CALL_COUNT in the session-scoped ProfilePrefs and
 * announces it to in-app receivers through a local broadcast. init must run before
 * broadcastMissedCallCount, and ProfilePrefs.init must run before any method here that reads or
 * writes the count.
 */
package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class MissedCallCounter {

    private static LocalBroadcastManager broadcastManager = null;

    public static void init(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * A missing key reads as 0, so the first call for a fresh profile stores 1. Incrementing does
     * not broadcast, so callers send broadcastMissedCallCount separately.
     */
    public static void incrementMissedCallCount() {
        int count = ProfilePrefs.getInt("KEY_MISSED_CALL_COUNT", 0) + 1;
        ProfilePrefs.setInt("KEY_MISSED_CALL_COUNT", count);
    }

    public static void broadcastMissedCallCount() {
        // UnseenImsNotifier uses the same action, so receivers tell the two signals apart by the
        // extra's key.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_MISSED_CALL_COUNT_SIGNAL",
                ProfilePrefs.getInt("KEY_MISSED_CALL_COUNT", 0));
        broadcastManager.sendBroadcast(intent);
    }

    public static void resetMissedCallCount() {
        ProfilePrefs.setInt("KEY_MISSED_CALL_COUNT", 0);
    }

    public static int getMissedCallCount() {
        return ProfilePrefs.getInt("KEY_MISSED_CALL_COUNT", 0);
    }
}
