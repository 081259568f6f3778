/*
 * Makes the overlay view visible when the animation starts. When it ends, calls updateOverlay with
 * null instead of a booking. Repeats are ignored.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

class MainAnimationListener implements Animation.AnimationListener {
	final MainActivity activity;

	MainAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		this.activity.overlayView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.updateOverlay(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
