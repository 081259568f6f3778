/*
 * Immutable latitude/longitude pair that converts to a Google Maps LatLng or to "lat,lng" text.
 */
package com.dorsavia.passenger.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map.
 */
public class GeoLocation {
    private final double latitude;
    private final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        // Gives e.g. "52.1,4.3" through default double-to-string conversion.
        return latitude + "," + longitude;
    }
}
