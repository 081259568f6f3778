/*
 * Recenters the map on the tapped point with moveCamera, which jumps without animating. Null
 * points are logged but not used. The move then reaches CameraChangeListener through the camera
 * change callback.
 */
package com.dorsavia.passenger;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import brimedor.AppLog;

class MapClickListener implements GoogleMap.OnMapClickListener {
	final MapReadyCallback callback;

	MapClickListener(MapReadyCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		AppLog.logDebug("Centering the map to the user clicked location: " + latLng);
		if (latLng != null) {
			this.callback.activity.map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		}
	}
}
