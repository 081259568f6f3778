// Stand-in for Google Play Services maps (not served by any registry): a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom; // NaN keeps the current zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
