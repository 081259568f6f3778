/*
 * Wraps one Android Location in a public, mutable field.
 */
package com.dorsavia.passenger.event;

import android.location.Location;

public class LocationEvent {

	public LocationEvent(Location location) {
		this.location = location;
	}

	public Location location;
}
