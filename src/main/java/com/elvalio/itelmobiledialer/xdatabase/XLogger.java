/*
 * Wraps android.util.Log with a tag and priority fixed at construction, so each table class logs
 * through its own instance.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.util.Log;

/**
 * Writes a table class's messages to logcat under its own tag.
 */
public final class XLogger {

    public enum LogLevel {
        /**
         * Each level carries the Log priority it writes at; INFO is the only one.
         */
        INFO(Log.INFO);

        final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    private final String tag;
    private final LogLevel level;

    public XLogger(String tag, LogLevel level) {
        this.tag = tag;
        this.level = level;
    }

    /**
     * A null message (an exception without one) is written as "null".
     */
    public void log(String message) {
        Log.println(level.priority, tag, String.valueOf(message));
    }
}
