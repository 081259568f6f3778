/*
 * When the animation ends, swaps the menu button for the back button. The menu button is set GONE,
 * and the back button starts the stored animation and becomes visible.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class PanelSwapAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	PanelSwapAnimationListener(MainActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.menuButton.setVisibility(View.GONE);
		this.activity.backButton.startAnimation(this.animation);
		this.activity.backButton.setVisibility(View.VISIBLE);
	}
}
