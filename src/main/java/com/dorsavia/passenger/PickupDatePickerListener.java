/*
 * Applies a date picked in the calendar dialog to the activity's pickup time, keeping the hour and
 * minute already set. BookingTimeHelper checks the result against the fleet's allowed range. An
 * accepted time is stored, the date and time buttons are relabelled, and a new fare estimate is
 * requested. Otherwise an alert names the earliest or latest allowed date and time.
 * datePickerVisible is cleared in every case.
 */
package com.dorsavia.passenger;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.calendardatepicker.c;
import com.dorsavia.passenger.util.BookingTimeHelper;
import com.dorsavia.passenger.model.AlertMessage;

import java.util.Calendar;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

class PickupDatePickerListener implements c {
    final ConfirmBookingActivity activity;

    PickupDatePickerListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar pickupCalendar = Calendar.getInstance();
        // Starting from the current pickupTime keeps its time of day; only the date fields change.
        pickupCalendar.setTimeInMillis(activity.pickupTime);
        pickupCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Calendar.MONTH is zero-based (January is 0), and monthOfYear is used exactly as given.
        pickupCalendar.set(Calendar.MONTH, monthOfYear);
        pickupCalendar.set(Calendar.YEAR, year);

        long tempPickupTime = pickupCalendar.getTimeInMillis();

        // Create a common helper to deal with times and dates
        BookingTimeHelper timeHelper = new BookingTimeHelper(activity.getFleetCache());
        // check if selected time is before earliest or after latest allowed time
        if (timeHelper.isWithinAllowedRange(tempPickupTime)) {
            // pickupTime changes only when the helper accepts the new time.
            activity.pickupTime = tempPickupTime;

            // re-calculate label
            final String dateText = timeHelper.formatDate(activity, activity.pickupTime, true);
            activity.pickupDateButton.setText(dateText);
            final String timeText = timeHelper.formatTime(activity, activity.pickupTime, true);
            activity.pickupTimeButton.setText(timeText);

            AppLog.logDebug("new pickup date set: " + dateText);
            activity.requestFareEstimate();
        } else if (tempPickupTime < timeHelper.getEarliestAllowedTime()) {
            AppLog.logDebug("requested time before nearest allowed");

            // The message joins the date and the time of the earliest allowed moment with a space.
            String earliestTime = timeHelper.formatDate(activity, timeHelper.getEarliestAllowedTime(), false) + " ";
            earliestTime += timeHelper.formatTime(activity, timeHelper.getEarliestAllowedTime(), false);
            String errorMessage = String.format(
                    activity.getLocalizedString(R.string.booking_error_pickup_time_too_early_fmt),
                    earliestTime);

            // The alert carries -1 where the response callbacks pass a request id.
            AppController.getInstance().showAlert(new AlertMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    errorMessage,
                    true, 7000, -1));
        } else {
            AppLog.logDebug("requested time after furthest allowed");

            String latestTime = timeHelper.formatDate(activity, timeHelper.getLatestAllowedTime(), false) + " ";
            latestTime += timeHelper.formatTime(activity, timeHelper.getLatestAllowedTime(), false);
            String errorMessage = String.format(
                    activity.getLocalizedString(R.string.booking_error_pickup_date_too_ahead_body_fmt),
                    latestTime);

            AppController.getInstance().showAlert(new AlertMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    errorMessage,
                    true, 7000, -1));
        }

        // Cleared after a rejected date as well as an accepted one.
        activity.datePickerVisible = false;
    }
}
