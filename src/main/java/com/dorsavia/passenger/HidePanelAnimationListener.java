/*
 * Sets the locate button to GONE only when the animation ends, so the button stays on screen while
 * a hide animation plays.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class HidePanelAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	HidePanelAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.locateButton.setVisibility(View.GONE);
	}
}
