/*
 * Re-enables the activity's locate button once the animation it is attached to ends.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class EnableButtonAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	EnableButtonAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.locateButton.setEnabled(true);
	}
}
