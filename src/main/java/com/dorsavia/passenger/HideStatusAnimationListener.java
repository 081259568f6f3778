/*
 * Sets the status view to GONE only when the animation ends, so the view stays on screen while a
 * hide animation plays.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class HideStatusAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	HideStatusAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.statusView.setVisibility(View.GONE);
	}
}
