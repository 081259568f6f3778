/*
 * When an animation ends, relabels the book button and confirmation title for drop-off and sets
 * drop-off mode. It then starts the stored animation on the address panel, so the content changes
 * between the two animations.
 */
package com.dorsavia.passenger;

import android.view.animation.Animation;

import nl.bizdrive.android.passenger.R;
import brimedor.AnimationAdapter;

class DropoffModeAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	DropoffModeAnimationListener(MainActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.bookButton.setText(this.activity.getLocalizedString(R.string.map_book_button_pre_payment_dropoff));
		this.activity.setDropoffMode(true);
		this.activity.confirmationTitle.setText(R.string.confirmation_dropoff_location);
		this.activity.addressPanel.startAnimation(this.animation);
	}
}
