package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class HidePanelAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	HidePanelAnimationListener(MainActivity activity0) {
		this.activity = activity0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.headerButton.setVisibility(View.GONE);
	}
}
