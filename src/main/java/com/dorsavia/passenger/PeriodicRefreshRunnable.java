/*
 * Reschedules itself on the activity's handler every minute less 10 ms (59990 ms), and updates the
 * pickup labels on each run only when the fleet's refresh rate is above 5.
 */
package com.dorsavia.passenger;

import java.util.concurrent.TimeUnit;

import brimedor.AppLog;

class PeriodicRefreshRunnable implements Runnable {
    final ConfirmBookingActivity activity;

    PeriodicRefreshRunnable(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AppLog.logDebug("");
        // Removing pending copies first keeps at most one instance of this runnable queued.
        activity.getHandler().removeCallbacks(this);
        if (activity.getFleetCache().getRefreshRate() > 5) {
            activity.updatePickupLabels();
        }
        activity.getHandler().postDelayed(this, TimeUnit.MINUTES.toMillis(1) - 10);
    }
}
