package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import brimedor.AnimationAdapter;

class LoginFormAnimationListener extends AnimationAdapter {
	final LoginActivity activity;
	final Animation animation;

	LoginFormAnimationListener(LoginActivity activity0, Animation animation0) {
		this.activity = activity0;
		this.animation = animation0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.loginForm.setVisibility(View.VISIBLE);
		this.activity.loginForm.startAnimation(this.animation);
	}
}
