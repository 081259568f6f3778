package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class ShowPanelSwapAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	ShowPanelSwapAnimationListener(MainActivity activity0, Animation animation0) {
		this.activity = activity0;
		this.animation = animation0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.menuButton.setVisibility(View.VISIBLE);
		this.activity.backButton.setVisibility(View.GONE);
		this.activity.menuButton.startAnimation(this.animation);
	}
}
