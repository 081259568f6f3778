/*
 * Counterpart of DropoffModeAnimationListener. When an animation ends, it sets the pickup title
 * and book-button text and clears drop-off mode. It then starts the stored animation on the
 * address panel and re-enables side-menu sliding.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import nl.bizdrive.android.passenger.R;
import brimedor.AnimationAdapter;

class PickupModeAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	PickupModeAnimationListener(MainActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.confirmationTitle.setText(R.string.confirmation_pickup_location);
		this.activity.bookButton.setText(this.activity.getLocalizedString(R.string.map_book_button_pre_payment_pickup));
		this.activity.setDropoffMode(false);
		this.activity.addressPanel.startAnimation(this.animation);
		this.activity.slidingMenu.setSlidingEnabled(true);
	}
}
