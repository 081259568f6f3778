/*
 * Handles a finished drag on the passenger seek bar. The count is the progress offset by the
 * activity's minimum; it is shown, stored on the draft booking, checked against the vehicle with
 * fitSelectionToVehicle(true), and followed by a new fare estimate.
 */
package com.dorsavia.passenger;

import android.widget.SeekBar;

class PassengerCountSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final ConfirmBookingActivity activity;

    PassengerCountSeekBarListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: minPassengers 1 and progress 3 give 4 passengers.
        int count = seekBar.getProgress() + activity.minPassengers;

        activity.passengerCountText.setText(Integer.toString(count));
        synchronized (activity.draftBooking) {
            activity.draftBooking.setPassengerCount(count);
        }

        activity.fitSelectionToVehicle(true);
        activity.requestFareEstimate();
    }
}
