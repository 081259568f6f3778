/*
 * Reacts to map camera moves. It records the new target as the activity's mapCenter, posts it as a
 * LatLngEvent on the default event bus, and refreshes the overlay for the tracked booking. Outside
 * TRACKING state it also asks for the address at the new center.
 */
package com.dorsavia.passenger;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.dorsavia.passenger.event.LatLngEvent;

import de.greenrobot.event.EventBus;
import brimedor.AppLog;

class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
	final MapReadyCallback callback;


	CameraChangeListener(MapReadyCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// skipNextCameraChange is a one-shot flag: the first camera change after it is set is
		// ignored and clears the flag, so the move made for a search result starts no new center
		// lookup.
		if (this.callback.activity.skipNextCameraChange) {
			this.callback.activity.skipNextCameraChange = false;
			AppLog.logDebug("camera position change skipped (search address result)");
		} else {
			// A null position or target is only logged, leaving mapCenter unchanged.
			if (cameraPosition != null && cameraPosition.target != null) {
				this.callback.activity.mapCenter = cameraPosition.target;
				EventBus.getDefault().post(new LatLngEvent(this.callback.activity.mapCenter));
				this.callback.activity.updateOverlay(this.callback.activity.trackedBooking);
				if (this.callback.activity.state != MainActivity.STATE.TRACKING) {
					this.callback.activity.requestCenterAddress();
				}
			} else {
				AppLog.logError("Got an invalid cameraPosition");
			}
		}
	}
}
