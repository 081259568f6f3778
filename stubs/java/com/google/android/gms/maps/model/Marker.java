// Stand-in for Google Play Services maps (not served by any registry): the type of a map marker, named by
// GoogleMap.OnMarkerClickListener; the stand-in map draws no markers.
package com.google.android.gms.maps.model;

/**
 * The real Marker has methods such as getPosition; this one has none.
 */
public final class Marker {
}
