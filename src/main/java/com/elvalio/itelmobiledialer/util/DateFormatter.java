/*
 * Formats epoch-millisecond times and durations with fixed English patterns, building a new
 * SimpleDateFormat on every call.
 */
package com.elvalio.itelmobiledialer.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts for dates, times of day and durations shown in the call log and chats.
 */
public final class DateFormatter {

    /** The day of time, e.g. "Mar 05, 2024"; the day and month come before the comma. */
    public static String formatDate(long time) {
        // Locale.ENGLISH keeps month names English whatever the device language.
        return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(new Date(time));
    }

    /** The time of day of time on a 24-hour clock, e.g. "14:07". */
    public static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(time));
    }

    /** A duration in milliseconds as minutes and seconds, e.g. 65000 gives "1:05". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not split into hours: 3600000 ms gives "60:00"; seconds always show two
        // digits.
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }
}
