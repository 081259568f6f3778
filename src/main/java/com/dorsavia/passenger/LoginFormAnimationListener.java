/*
 * Chains login animations: when the first one ends, the login form becomes visible and starts the
 * stored animation. The form therefore appears only after the preceding animation.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class LoginFormAnimationListener extends AnimationAdapter {
	final LoginActivity activity;
	final Animation animation;

	LoginFormAnimationListener(LoginActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.loginForm.setVisibility(View.VISIBLE);
		this.activity.loginForm.startAnimation(this.animation);
	}
}
