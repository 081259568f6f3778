/*
 * When the animation ends, tells the login activity its animations are finished. It then sets the
 * splash logo, splash title and login form to GONE, in that order.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class LoginHideViewsListener extends AnimationAdapter {
	final LoginActivity activity;

	LoginHideViewsListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.onAnimationsFinished();
		this.activity.splashLogo.setVisibility(View.GONE);
		this.activity.splashTitle.setVisibility(View.GONE);
		this.activity.loginForm.setVisibility(View.GONE);
	}
}
