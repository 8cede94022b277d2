/*
 * Formats one fixed instant and two durations, with the default time zone set to UTC around each
 * test so the expected strings hold on any machine.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * Call-log dates, times of day and durations read as the call-log screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    // 2024-03-05 14:07:30 UTC
    private static final long TIME = 1709647650000L;
    private TimeZone savedZone;

    @Before
    public void useUtc() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        // The zone is put back after each test, so later tests in the same run see the machine's
        // own zone.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void formatDateGivesTheDayWithDayAndMonthBeforeTheComma() {
        assertEquals("Mar 05, 2024", DateFormatter.formatDate(TIME));
    }

    @Test
    public void formatTimeGivesTheTimeOfDay() {
        assertEquals("14:07", DateFormatter.formatTime(TIME));
    }

    @Test
    public void formatDurationGivesMinutesAndSeconds() {
        assertEquals("1:05", DateFormatter.formatDuration(65000));
        // 65000 ms is 65 s, which gives 1:05; 999 ms is under one second and is dropped, not
        // rounded up.
        assertEquals("0:00", DateFormatter.formatDuration(999));
    }
}
