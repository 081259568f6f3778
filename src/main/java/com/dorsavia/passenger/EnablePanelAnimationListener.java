/*
 * Re-enables the main activity's menu button when the animation it is attached to ends.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class EnablePanelAnimationListener extends AnimationAdapter {
	final MainActivity activity;

	EnablePanelAnimationListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.menuButton.setEnabled(true);
	}
}
