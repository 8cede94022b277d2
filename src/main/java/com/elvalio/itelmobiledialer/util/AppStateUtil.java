package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.databaseentry.DatabaseHelper;
import com.elvalio.itelmobiledialer.storage.MissedCallCounter;
import com.elvalio.itelmobiledialer.storage.UserSession;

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
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    private static int getUnseenMessageCount(Context context) {
        boolean withSms = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getBoolean("integratewithsms", false);
        DatabaseHelper helper = new DatabaseHelper(context, "mobiledialer.db" + UserSession.getSuffix());
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT SUM(notification) FROM (SELECT notification FROM messages"
                    + (withSms ? "" : " WHERE messagetype != 4")
                    + " UNION ALL SELECT notification FROM group_messages)", null);
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
    }
}
