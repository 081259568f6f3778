/*
 * Receives device location updates from the map's location layer. The first update is detected by
 * lastLocation still being null, and the camera animates only when the state is not TRACKING.
 * Subscribers get every non-null fix as a LocationEvent.
 */
package com.dorsavia.passenger;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.event.LocationEvent;

import de.greenrobot.event.EventBus;
import brimedor.AppLog;

/**
 * Stores every location update in the activity and posts it on the event bus; the first update also moves the map
 */
class MyLocationListener implements GoogleMap.OnMyLocationChangeListener {
	final MapReadyCallback callback;

	MyLocationListener(MapReadyCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Null locations are dropped without touching lastLocation or posting an event.
		if (location != null) {
			// In TRACKING state even the first fix leaves the camera alone. lastLocation is still
			// set below, so later fixes never move the map.
			if (this.callback.activity.lastLocation == null
					&& this.callback.activity.state != MainActivity.STATE.TRACKING) {
				AppLog.logInfo("first location update --> moving map to the received location");
				final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
				this.callback.activity.map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
			}
			this.callback.activity.lastLocation = location;
			EventBus.getDefault().post(new LocationEvent(location));
		}
	}
}
