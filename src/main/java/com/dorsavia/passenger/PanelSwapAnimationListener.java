package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class PanelSwapAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	PanelSwapAnimationListener(MainActivity activity0, Animation animation0) {
		this.activity = activity0;
		this.animation = animation0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.menuButton.setVisibility(View.GONE);
		this.activity.backButton.startAnimation(this.animation);
		this.activity.backButton.setVisibility(View.VISIBLE);
	}
}
