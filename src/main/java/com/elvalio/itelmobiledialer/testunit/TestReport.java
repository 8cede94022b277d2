/*
 * Keeps a per-TestType hit count in a shared EnumMap and logs each new total under the
 * "TestReport" tag.
 */
package com.elvalio.itelmobiledialer.testunit;

import android.util.Log;

import java.util.EnumMap;

/**
 * Counts how often each TestType path runs and logs the running count, for checking by hand how
 * often the contact loaders restart.
 */
public final class TestReport {

    private static final EnumMap<TestType, Integer> hits = new EnumMap<TestType, Integer>(TestType.class);

    /**
     * Synchronized because every caller shares the map; the first hit of a type finds null and
     * starts at 1.
     */
    public static synchronized void recordHit(TestType type) {
        Integer count = hits.get(type);
        int total = count == null ? 1 : count + 1;
        hits.put(type, total);
        Log.d("TestReport", type + " hit " + total + " times");
    }
}
