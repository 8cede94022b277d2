/*
 * Keeps a static count of resumed screens, raised on each onResume and lowered on each onPause,
 * and logs it. With paired calls, 0 means no screen is in the foreground.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Log;

/**
 * Counts the app's screens that are in the foreground; screens report their onResume and onPause.
 */
public final class ActivityTracker {

    private static int resumedActivities = 0;

    public static void activityResumed() {
        resumedActivities++;
        Log.d("ActivityTracker", "resumed, in foreground: " + resumedActivities);
    }

    public static void activityPaused() {
        resumedActivities--;
        Log.d("ActivityTracker", "paused, in foreground: " + resumedActivities);
    }
}
