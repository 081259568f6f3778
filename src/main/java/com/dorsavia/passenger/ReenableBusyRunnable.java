package com.dorsavia.passenger;

class ReenableBusyRunnable implements Runnable {
    final ConfirmBookingActivity activity;

    ReenableBusyRunnable(ConfirmBookingActivity aactivity) {
        activity = aactivity;
    }

    @Override
    public void run() {
        activity.setSubmitEnabled(true);
    }
}
