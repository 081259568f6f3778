package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class ShowBookingAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	ShowBookingAnimationListener(MainActivity activity0, Animation animation0) {
		this.activity = activity0;
		this.animation = animation0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.addressPanel.setVisibility(View.GONE);
		this.activity.centerPin.setVisibility(View.GONE);
		this.activity.bookingControls.setVisibility(View.GONE);
		this.activity.trackingPanel.setVisibility(View.VISIBLE);
		this.activity.trackingPanel.startAnimation(this.animation);
	}
}
