/*
 * When an animation ends, switches the main screen from the tracking panel back to booking mode,
 * then centers the map on the draft booking's pickup point.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.view.animation.Animation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.model.Address;

import brimedor.AnimationAdapter;

class CenterOnLocationAnimationListener extends AnimationAdapter {
	final MainActivity activity;
	final Animation animation;

	CenterOnLocationAnimationListener(MainActivity activity, Animation animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		this.activity.trackingPanel.setVisibility(View.GONE);
		this.activity.centerPin.setVisibility(View.VISIBLE);
		this.activity.bookingControls.setVisibility(View.VISIBLE);
		this.activity.addressPanel.setVisibility(View.VISIBLE);
		this.activity.addressPanel.startAnimation(this.animation);
		LatLng latLng = null;
		// Reloads the draft booking from the cache into pendingBooking. Only a draft with a pickup
		// address that has a location sets latLng; with no draft, no pickup or no location, the
		// center address is requested instead.
		this.activity.pendingBooking = BookingCache.getInstance(this.activity).getDraftBooking();
		if (this.activity.pendingBooking != null && this.activity.pendingBooking.hasPickupAddress()) {
			final Address pickupAddress = this.activity.pendingBooking.getPickupAddress();
			if (pickupAddress.hasLocation()) {
				latLng = pickupAddress.getLocation().toLatLng();
			}
		}
		if (latLng != null) {
			// The resulting camera change reaches CameraChangeListener, which updates mapCenter
			// and, outside TRACKING, requests the center address.
			this.activity.map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
		} else {
			this.activity.requestCenterAddress();
		}
	}
}
