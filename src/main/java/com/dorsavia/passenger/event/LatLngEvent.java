/*
 * Wraps one map coordinate in a public, mutable field.
 */
package com.dorsavia.passenger.event;

import com.google.android.gms.maps.model.LatLng;

public class LatLngEvent {

	public LatLngEvent(LatLng latLng) {
		this.latLng = latLng;
	}

	public LatLng latLng;
}
