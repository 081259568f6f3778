package com.dorsavia.passenger;

import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class ShowPanelAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	ShowPanelAnimationListener(MainActivity activity0) {
		this.activity = activity0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.backButton.setEnabled(true);
	}
}
