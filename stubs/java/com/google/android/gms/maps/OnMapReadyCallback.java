// Stand-in for Google Play Services maps (not served by any registry): told when a SupportMapFragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
