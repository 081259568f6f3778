/*
 * Applies an hour and minute from the time picker to the activity's pickup time and works out
 * which day the result falls on. Unless isAsap holds, a time earlier than the earliest allowed
 * moment is moved one day ahead. An accepted time updates both buttons, shows or hides the date
 * button, and triggers a fare estimate. A rejected time produces an alert naming the earliest
 * allowed time, or the latest allowed time with a date when needed.
 */
package com.dorsavia.passenger;

import android.view.View;

import com.doomonafireball.betterpickers.timepicker.c;
import com.dorsavia.passenger.util.BookingTimeHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import nl.bizdrive.android.passenger.R;

import com.dorsavia.passenger.model.AlertMessage;

import brimedor.AppLog;

/**
 * Listener for the pickup time picker.
 */
class PickupTimePickerListener implements c {
    final ConfirmBookingActivity activity;

    PickupTimePickerListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int reference, int hourOfDay, int minute) {
        // Create a common helper to deal with times and dates
        BookingTimeHelper timeHelper = new BookingTimeHelper(activity.getFleetCache());

        // When isAsap is false and the current pickup is on another day, the base moves back 24
        // hours before the new hour and minute are set. A result that then falls before the
        // earliest allowed time is moved forward a day again below.
        if (!timeHelper.isAsap() && timeHelper.isOnOtherDay(activity.pickupTime)) {
            // we might end up on the previous day
            activity.pickupTime = activity.pickupTime - TimeUnit.HOURS.toMillis(24);
        }

        Calendar pickupCalendar = Calendar.getInstance();
        pickupCalendar.setTimeInMillis(activity.pickupTime);
        pickupCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        pickupCalendar.set(Calendar.MINUTE, minute);

        long tempPickupTime = pickupCalendar.getTimeInMillis();

        if (!timeHelper.isAsap()) {
            if (tempPickupTime < timeHelper.getEarliestAllowedTime()) {
                // Example: if the earliest allowed time is 16:30 today and 08:00 is picked, 08:00
                // today is too early and becomes 08:00 tomorrow, which is then range-checked.
                tempPickupTime += TimeUnit.HOURS.toMillis(24);
            }
        }

        // check if selected time is before earliest or after latest allowed time
        if (timeHelper.isWithinAllowedRange(tempPickupTime)) {
            activity.pickupTime = tempPickupTime;
            String timeText = timeHelper.formatTime(activity, activity.pickupTime, true);
            activity.pickupTimeButton.setText(timeText);
            String dateText = timeHelper.formatDate(activity, activity.pickupTime, true);
            activity.pickupDateButton.setText(dateText);

            // The date button is shown when the accepted time is on another day and isAsap is
            // false. It is hidden only when dates are not selectable; otherwise its visibility is
            // left as it was.
            if (timeHelper.isOnOtherDay(activity.pickupTime) && !timeHelper.isAsap()) {
                activity.pickupDateButton.setVisibility(View.VISIBLE);
            } else if (!timeHelper.isDateSelectable()) {
                activity.pickupDateButton.setVisibility(View.GONE);
            }

            AppLog.logDebug("new pickup time set: " + timeText);
            activity.requestFareEstimate();
        } else if (tempPickupTime < timeHelper.getEarliestAllowedTime()) {
            AppLog.logDebug("requested time before nearest allowed");

            // The too-early message gives only the earliest time, without a date.
            String earliestTime = timeHelper.formatTime(activity, timeHelper.getEarliestAllowedTime(), false);
            String errorMessage = String.format(
                    activity.getLocalizedString(R.string.booking_error_pickup_time_too_early_fmt),
                    earliestTime);

            AppController.getInstance().showAlert(new AlertMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    errorMessage,
                    true, 7000, -1));
        } else {
            AppLog.logDebug("requested time after furthest allowed");

            String datePrefix = "";
            // The too-late message adds the latest allowed date when isAsap holds or the rejected
            // time falls on another day.
            if (timeHelper.isAsap() || timeHelper.isOnOtherDay(tempPickupTime)) {
                datePrefix = timeHelper.formatDate(activity,
                        timeHelper.getLatestAllowedTime(), false) + " ";
            }
            String latestTime = datePrefix + timeHelper.formatTime(activity, timeHelper.getLatestAllowedTime(), false);
            String errorMessage = String.format(
                    activity.getLocalizedString(R.string.booking_error_pickup_date_too_ahead_body_fmt),
                    latestTime);

            AppController.getInstance().showAlert(new AlertMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    errorMessage,
                    true, 7000, -1));
        }
    }
}
