/*
 * Handles a finished drag on the seek bar that sets the luggage count. Progress plus the
 * activity's minimum luggage is shown, stored on the draft booking, checked with
 * fitSelectionToVehicle(false), and followed by a new fare estimate.
 */
package com.dorsavia.passenger;

import android.widget.SeekBar;

class PickupOffsetSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final ConfirmBookingActivity activity;

   PickupOffsetSeekBarListener(ConfirmBookingActivity activity) {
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
      // Example: minLuggage 0 and progress 2 give a count of 2.
      int count = seekBar.getProgress() + activity.minLuggage;

      activity.luggageCountText.setText(Integer.toString(count));
      synchronized (activity.draftBooking) {
         activity.draftBooking.setLuggageCount(count);
      }

      activity.fitSelectionToVehicle(false);
      activity.requestFareEstimate();
   }
}
