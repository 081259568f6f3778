package com.dorsavia.passenger;

import android.view.animation.Animation;

import nl.bizdrive.android.passenger.R;
import brimedor.AnimationAdapter;

class PickupModeAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	PickupModeAnimationListener(MainActivity activity0, Animation animation0) {
		this.activity = activity0;
		this.animation = animation0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final boolean isDropoffMode = false;
		this.activity.confirmationTitle.setText(R.string.confirmation_pickup_location);
		this.activity.bookButton.setText(this.activity.getLocalizedString(R.string.map_book_button_pre_payment_pickup));
		this.activity.setDropoffMode(isDropoffMode);
		this.activity.addressPanel.startAnimation(this.animation);
		this.activity.slidingMenu.setSlidingEnabled(true);
	}
}
