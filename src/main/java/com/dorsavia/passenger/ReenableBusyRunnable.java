/*
 * Runnable that calls setSubmitEnabled(true) on the activity when it runs, turning submitting back
 * on.
 */
package com.dorsavia.passenger;

class ReenableBusyRunnable implements Runnable {
    final ConfirmBookingActivity activity;

    ReenableBusyRunnable(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setSubmitEnabled(true);
    }
}
