/*
 * Pairs a system event kind with a Location; both fields stay public and can be reassigned after
 * construction.
 */
package com.dorsavia.passenger.event;

import android.location.Location;

public class SystemEvent {

	public enum TYPE {
		APP_BECOME_FOREGROUND, APP_WENT_BACKGROUND, LOCATION_UPDATED, GCM_DEVICE_REGISTRATION_DONE
	}

	public SystemEvent(TYPE type, Location location) {
		this.type = type;
		this.location = location;
	}

	public TYPE type;
	public Location location;
}
