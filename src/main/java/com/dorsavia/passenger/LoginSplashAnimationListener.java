/*
 * Decides what follows the splash animation. If app initialization is not done, it only logs and
 * waits. If Google services are not OK, it calls onGoogleServicesUnavailable. Otherwise it clears
 * splashAnimationRunning and, while still on the splash screen, asks for the login form.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import com.dorsavia.passenger.manager.DeviceManager;

import brimedor.AnimationAdapter;
import brimedor.AppLog;

class LoginSplashAnimationListener extends AnimationAdapter {
	final LoginActivity activity;

	LoginSplashAnimationListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (AppController.getInstance().isInitialized()) {
			if (DeviceManager.getInstance(this.activity).getGoogleServicesStatus() == DeviceManager.GOOGLE_SERVICES_STATUS.OK) {
				this.activity.splashAnimationRunning = false;
				// Skips showing the form when the activity has already left SPLASH_SCREEN.
				if (this.activity.state == LoginActivity.STATE.SPLASH_SCREEN) {
					this.activity.handleAction(LoginActivity.ACTION.SHOW_LOGIN_FORM, null);
				}
			} else {
				this.activity.onGoogleServicesUnavailable();
			}
		} else {
			AppLog.logDebug("app initialization not yet done, waiting for it to finish");
		}
	}
}
