/*
 * Re-enables the main activity's back button when the animation it is attached to ends.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class ShowPanelAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	ShowPanelAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.backButton.setEnabled(true);
	}
}
