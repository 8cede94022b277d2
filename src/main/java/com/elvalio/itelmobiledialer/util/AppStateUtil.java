/*
 * Adds the missed-call count to DataHelper's unseen message count and sends the sum to launchers
 * as a badge-count broadcast naming this package and its launcher activity.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;

/**
 * Keeps the launcher icon's badge in step with what the user has not seen yet.
 */
public final class AppStateUtil {

    /**
     * Sets the badge to the missed-call count plus the unseen chat messages (SMS rows only when
     * "integratewithsms" is on), through the launchers' BADGE_COUNT_UPDATE broadcast. Needs
     * ProfilePrefs to be initialised.
     */
    public static void updateBadge() {
        Context context = AppContextHolder.context;
        int count = MissedCallCounter.getMissedCallCount() + getUnseenMessageCount(context);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // Launchers that read the class name match the badge to the launcher entry. When the
        // package has no launch intent, the class extra is left out and the broadcast still goes.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * DataHelper's count of unseen chat messages; it has no rows to sum before the first message.
     */
    private static int getUnseenMessageCount(Context context) {
        String count = DataHelper.getInstance(context).getUnseenMessageCount();
        // A null count, which comes back before any rows exist, becomes 0; otherwise the text is
        // parsed, so "3" gives 3.
        return count == null ? 0 : Integer.parseInt(count);
    }
}
