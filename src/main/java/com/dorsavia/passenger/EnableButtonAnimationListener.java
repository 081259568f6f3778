package com.dorsavia.passenger;

import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class EnableButtonAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	EnableButtonAnimationListener(MainActivity activity0) {
		this.activity = activity0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.headerButton.setEnabled(true);
	}
}
