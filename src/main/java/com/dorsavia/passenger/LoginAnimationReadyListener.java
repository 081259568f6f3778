/*
 * When the animation it listens to ends, logs that the login animations are ready and calls
 * onAnimationsFinished on the login activity.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import brimedor.AnimationAdapter;
import brimedor.AppLog;

class LoginAnimationReadyListener extends AnimationAdapter {
	final LoginActivity activity;

	LoginAnimationReadyListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		AppLog.logDebug("login animations ready");
		this.activity.onAnimationsFinished();
	}
}
