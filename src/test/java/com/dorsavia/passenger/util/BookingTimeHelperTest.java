/*
 * Checks BookingTimeHelper, which takes a fleet config and the current time and derives the pickup
 * window from the config's minimum, maximum and default offsets in minutes. Test times are set at
 * 30 seconds past the minute, and each expected bound is the start of that minute plus the offset,
 * so the helper rounds now down to the minute. fleet builds the CompanyConfig from the asap flag
 * and the three offsets.
 */
package com.dorsavia.passenger.util;

import android.app.Application;

import com.dorsavia.passenger.model.CompanyConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pickup window of BookingTimeHelper and its edges, and its time and date labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookingTimeHelperTest {
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private static CompanyConfig fleet(boolean asapOnly, int min, int max, int def) throws Exception {
        return CompanyConfig.fromJson(new JSONObject().put("pickup_asap_only", asapOnly)
                .put("pickup_min_offset_minutes", min).put("pickup_max_offset_minutes", max)
                .put("pickup_default_offset_minutes", def));
    }

    /** @return today at the given local time (seconds 30, so the minute rounding shows) */
    private static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 12, hour, minute, 30);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void windowFollowsTheOffsetsToTheMinute() throws Exception {
        long now = today(10, 0);
        // now is 10:00:30, so minuteStart is 10:00:00. With min 15 and max 2880 minutes, the
        // window runs from 10:15:00 to 10:00:00 two days later, and the default of 30 lands at
        // 10:30:00.
        long minuteStart = now - 30000;
        BookingTimeHelper h = new BookingTimeHelper(fleet(false, 15, 2 * 24 * 60, 30), now);
        assertFalse(h.isAsap());
        assertEquals(minuteStart + 15 * MINUTE, h.getEarliestAllowedTime());
        assertEquals(minuteStart + 2 * 24 * 60 * MINUTE, h.getLatestAllowedTime());
        assertEquals(minuteStart + 30 * MINUTE, h.getDefaultTime());
        assertTrue(h.isTimeSelectable());
        assertTrue(h.isDateSelectable());

        assertTrue(h.isWithinAllowedRange(h.getEarliestAllowedTime()));
        assertFalse(h.isWithinAllowedRange(h.getEarliestAllowedTime() - 1));
        // The latest bound covers its whole minute: latest plus one minute minus 1 ms is inside,
        // and latest plus one minute is out. The earliest bound is exact to the millisecond.
        assertTrue(h.isWithinAllowedRange(h.getLatestAllowedTime() + MINUTE - 1));
        assertFalse(h.isWithinAllowedRange(h.getLatestAllowedTime() + MINUTE));

        // Another day means a calendar day other than today's. 23:59 the same day does not count;
        // the latest time, two days on, does.
        assertFalse(h.isOnOtherDay(now));
        assertFalse(h.isOnOtherDay(today(23, 59)));
        assertTrue(h.isOnOtherDay(h.getLatestAllowedTime()));
    }

    @Test
    public void dateIsSelectableOnlyWhenTheWindowReachesBeyondToday() throws Exception {
        // A 60-minute window from 10:00 ends the same day, so there is no date to pick. From 23:30
        // it reaches past midnight, so the date becomes selectable.
        assertFalse(new BookingTimeHelper(fleet(false, 0, 60, 0), today(10, 0)).isDateSelectable());
        assertTrue(new BookingTimeHelper(fleet(false, 0, 60, 0), today(23, 30)).isDateSelectable());
        assertTrue(new BookingTimeHelper(fleet(false, 0, 60, 0), today(23, 30)).isTimeSelectable());
    }

    @Test
    public void defaultTimeStaysInsideTheWindow() throws Exception {
        // A default below the minimum (5 < 15) is raised to the earliest time, and one beyond the
        // maximum (600 > 60) is lowered to the latest.
        BookingTimeHelper early = new BookingTimeHelper(fleet(false, 15, 60, 5), today(10, 0));
        assertEquals(early.getEarliestAllowedTime(), early.getDefaultTime());
        BookingTimeHelper late = new BookingTimeHelper(fleet(false, 15, 60, 600), today(10, 0));
        assertEquals(late.getLatestAllowedTime(), late.getDefaultTime());
    }

    @Test
    public void asapOnlyOrAnEmptyWindowSelectsNothing() throws Exception {
        // In asap-only mode no time or date is offered. The default is now plus the minimum
        // without rounding to the minute: 23:00:30 plus 10 minutes.
        BookingTimeHelper asap = new BookingTimeHelper(fleet(true, 10, 600, 20), today(23, 0));
        assertTrue(asap.isAsap());
        assertFalse(asap.isTimeSelectable());
        assertFalse(asap.isDateSelectable());
        assertEquals(today(23, 0) + 10 * MINUTE, asap.getDefaultTime());

        // With min, max and default all set to 30, the window is a single minute, and that counts
        // as nothing to choose.
        BookingTimeHelper closed = new BookingTimeHelper(fleet(false, 30, 30, 30), today(10, 0));
        assertFalse(closed.isTimeSelectable());
        assertFalse(closed.isDateSelectable());
    }

    @Test
    public void labelsFollowTheDeviceSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = today(14, 5);
        BookingTimeHelper h = new BookingTimeHelper(fleet(false, 0, 3 * 24 * 60, 0), now);

        // ShadowSettings switches the device's 24-hour setting. A null time formats the default
        // time, which is 14:05 because min and default are 0. In 12-hour mode only the start is
        // checked, since the AM/PM marker depends on the locale.
        ShadowSettings.set24HourTimeFormat(true);
        assertEquals("14:05", h.formatTime(app, now, true));
        assertEquals("14:05", h.formatTime(app, null, true)); // the default time
        ShadowSettings.set24HourTimeFormat(false);
        assertTrue(h.formatTime(app, now, false).startsWith("2:05"));

        // With the relative flag, today and tomorrow are shown as words. Without it, the date is
        // written out and contains the day of the month.
        assertTrue(h.formatDate(app, now, true).equalsIgnoreCase("today"));
        assertTrue(h.formatDate(app, now + 24 * 60 * MINUTE, true).equalsIgnoreCase("tomorrow"));
        String plain = h.formatDate(app, now, false);
        assertNotEquals("today", plain.toLowerCase());
        assertTrue(plain.contains("12"));
    }
}
