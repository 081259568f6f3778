/*
 * Reverse of PanelSwapAnimationListener: when the animation ends, the menu button becomes visible
 * and starts the stored animation, while the back button is set GONE.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class ShowPanelSwapAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	ShowPanelSwapAnimationListener(MainActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.menuButton.setVisibility(View.VISIBLE);
		this.activity.backButton.setVisibility(View.GONE);
		this.activity.menuButton.startAnimation(this.animation);
	}
}
