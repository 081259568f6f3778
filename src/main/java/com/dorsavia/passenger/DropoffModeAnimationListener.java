package com.dorsavia.passenger;

import android.view.animation.Animation;

import nl.bizdrive.android.passenger.R;
import brimedor.AnimationAdapter;

class DropoffModeAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	DropoffModeAnimationListener(MainActivity activity0, Animation animation0) {
		this.activity = activity0;
		this.animation = animation0;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		final boolean isDropoffMode = true;
		this.activity.bookButton.setText(this.activity.getLocalizedString(R.string.map_book_button_pre_payment_dropoff));
		this.activity.setDropoffMode(isDropoffMode);
		this.activity.confirmationTitle.setText(R.string.confirmation_dropoff_location);
		this.activity.addressPanel.startAnimation(this.animation);
	}
}
