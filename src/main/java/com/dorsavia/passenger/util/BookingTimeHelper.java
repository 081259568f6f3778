package com.dorsavia.passenger.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.dorsavia.passenger.model.CompanyConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The pickup time window of the fleet, seen from the moment the helper is made: the earliest and latest allowed
 * pickup times (now + the fleet's min/max offset, whole minutes) and the default one (now + the default offset, kept
 * inside the window).
 */
public class BookingTimeHelper {
    private final boolean asapOnly;
    private final long now;
    private final long earliest;
    private final long latest;
    private final long defaultTime;

    public BookingTimeHelper(CompanyConfig fleet) {
        this(fleet, System.currentTimeMillis());
    }

    BookingTimeHelper(CompanyConfig fleet, long now) {
        this.now = now;
        asapOnly = fleet == null || fleet.isPickupAsapOnly();
        // The offsets are clamped so that 0 <= min <= def <= max. Without a fleet, all three are
        // 0.
        int min = fleet == null ? 0 : Math.max(0, fleet.getPickupMinOffsetMinutes());
        int max = fleet == null ? min : Math.max(min, fleet.getPickupMaxOffsetMinutes());
        int def = fleet == null ? min : Math.min(max, Math.max(min, fleet.getPickupDefaultOffsetMinutes()));
        long minute = TimeUnit.MINUTES.toMillis(1);
        // Now is rounded down to the whole minute. For example, 10:07:42 gives a base of 10:07:00,
        // and with min 15 the earliest time is 10:22:00.
        long base = now - now % minute;
        earliest = base + min * minute;
        latest = base + max * minute;
        // An ASAP default uses the unrounded now plus the min offset, so it can fall between whole
        // minutes.
        defaultTime = asapOnly ? now + min * minute : base + def * minute;
    }

    /** @return true if the fleet takes only "as soon as possible" pickups */
    public boolean isAsap() {
        return asapOnly;
    }

    public boolean isTimeSelectable() {
        // A zero-width window (min == max) leaves no time to choose.
        return !asapOnly && latest > earliest;
    }

    /** @return true if the window reaches beyond today, so that another day can be picked */
    public boolean isDateSelectable() {
        return isTimeSelectable() && isOnOtherDay(latest);
    }

    public long getEarliestAllowedTime() {
        return earliest;
    }

    public long getLatestAllowedTime() {
        return latest;
    }

    public long getDefaultTime() {
        return defaultTime;
    }

    /** @return true if the time lies in the window (to the minute) */
    public boolean isWithinAllowedRange(long time) {
        // The latest time counts as a whole minute. With latest at 12:00:00, 12:00:59.999 is
        // inside and 12:01:00 is not.
        return time >= earliest && time < latest + TimeUnit.MINUTES.toMillis(1);
    }

    /** @return true if the time is on another calendar day than today */
    public boolean isOnOtherDay(long time) {
        // Days are compared in the device's time zone, against the moment the helper was made, not
        // the current clock.
        return !isSameDay(now, time);
    }

    /**
     * @param time     the time, null for the default time
     * @param relative ignored for times (kept for symmetry with {@link #formatDate}); times are clock times in the
     *                 device's 12/24 hour format
     */
    public String formatTime(Context context, Long time, boolean relative) {
        long t = time == null ? defaultTime : time;
        return DateFormat.format(DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", t).toString();
    }

    /**
     * @param time     the time, null for the default time
     * @param relative true to name today and tomorrow ("Today", "Tomorrow") instead of writing the date
     * @return the date in the device's date format
     */
    public String formatDate(Context context, Long time, boolean relative) {
        long t = time == null ? defaultTime : time;
        // Tomorrow is counted from the helper's creation time, so a helper kept past midnight
        // still names the old days.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(now);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        if (relative && (isSameDay(now, t) || isSameDay(tomorrow.getTimeInMillis(), t))) {
            // With day resolution, the framework renders the day as "Today" or "Tomorrow".
            return DateUtils.getRelativeTimeSpanString(t, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateFormat.getDateFormat(context).format(new Date(t));
    }

    private static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        // Both year and day of year are compared, so 31 December and 1 January of the next year
        // count as different days.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
