// Stand-in for Google Play Services maps (not served by any registry): the gesture and control switches of a map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass = true, myLocationButton = true, zoomControls = true;
    private boolean rotateGestures = true, scrollGestures = true, tiltGestures = true, zoomGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
}
