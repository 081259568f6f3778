/*
 * Returning true tells the map the click was handled, so its default marker reaction, such as
 * opening an info window, does not happen.
 */
package com.dorsavia.passenger;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
	final MapReadyCallback callback;

	MarkerClickListener(MapReadyCallback callback) {
		this.callback = callback;
	}

	// consumes every marker click
	@Override
	public boolean onMarkerClick(Marker marker) {
		return true;
	}
}
