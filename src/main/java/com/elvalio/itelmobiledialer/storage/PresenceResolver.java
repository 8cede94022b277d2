/*
 * Turns the subscriber table's per-number presence data into what the screens show: a
 * PresenceStatus from the stored state code, and a localised "last seen" line from the stored
 * last-online time. Both go through DataHelper's shared instance. getPresence uses
 * AppContextHolder.context, so that must be set; getPresenceLabel uses the context it is given.
 */
package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.util.AppContextHolder;

/**
 * Reads contacts' presence from the subscriber table of the account database, through DataHelper.
 */
public final class PresenceResolver {

    /**
     * Maps the stored presencestate (1 online, 2 busy, 3 away, 4 offline) of the number; a number
     * with no subscriber row (DataHelper gives 0) is Unknown.
     */
    public static PresenceStatus getPresence(String number) {
        // Any code outside 0 to 3 falls to the default branch, so 4 and any other value both read
        // as Offline.
        switch (DataHelper.getInstance(AppContextHolder.context).getPresenceState(number)) {
            case 0:
                return PresenceStatus.Unknown;
            case 1:
                return PresenceStatus.Online;
            case 2:
                return PresenceStatus.Busy;
            case 3:
                return PresenceStatus.Away;
            default:
                return PresenceStatus.Offline;
        }
    }

    /**
     * A "last seen" text built from the number's last_online_time (milliseconds), or null when no
     * time is stored for it.
     */
    public static String getPresenceLabel(Context context, String number) {
        Cursor cursor = DataHelper.getInstance(context).readableDatabase.rawQuery("SELECT last_online_time FROM subscriber WHERE number = ?",
                new String[]{number});
        try {
            // The time must be positive: a missing row, a NULL column or 0 all give null, so
            // callers show no label rather than a date at the epoch.
            if (!cursor.moveToFirst() || cursor.isNull(0) || cursor.getLong(0) <= 0) {
                return null;
            }
            String time = DateUtils.formatDateTime(context, cursor.getLong(0),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            return context.getString(R.string.last_seen_at, time);
        } finally {
            cursor.close();
        }
    }
}
