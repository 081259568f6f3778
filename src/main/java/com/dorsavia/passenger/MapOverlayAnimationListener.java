/*
 * Shows the overlay view at animation start and calls updateOverlay(null) at the end; repeats are
 * ignored. Unlike MainAnimationListener, it calls setVisibility only when the view is not already
 * VISIBLE.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

class MapOverlayAnimationListener implements Animation.AnimationListener {
	final MainActivity activity;

	MapOverlayAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (this.activity.overlayView.getVisibility() != View.VISIBLE) {
			this.activity.overlayView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.updateOverlay(null);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
