/*
 * When an animation ends, switches the main screen into tracking mode. The address panel, center
 * pin and booking controls are set GONE, and the tracking panel becomes visible and starts the
 * stored animation. CenterOnLocationAnimationListener does the reverse.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class ShowBookingAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	ShowBookingAnimationListener(MainActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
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
