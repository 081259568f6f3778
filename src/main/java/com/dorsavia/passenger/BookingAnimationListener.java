/*
 * When the animation it listens to ends, shows the stored booking on the activity's map, but only
 * if the map object exists and mapReady is set; otherwise nothing happens.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import com.dorsavia.passenger.model.Booking;

import brimedor.AnimationAdapter;

class BookingAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Booking booking;

	BookingAnimationListener(MainActivity activity, Booking booking) {
		this.activity = activity;
		this.booking = booking;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (this.activity.map != null && this.activity.mapReady) {
			this.activity.showBooking(this.booking);
		}
	}
}
