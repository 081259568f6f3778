/*
 * Configures the Google map once it is ready and hands it to the main activity. It sets display
 * and gesture options and picks a starting center, then moves the camera there at zoom 15. It
 * registers the click, location, camera and marker listeners, which all reach the activity through
 * this callback, and sets mapReady last.
 */
package com.dorsavia.passenger;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.GeoLocation;
import com.dorsavia.passenger.model.UserAccount;

class MapReadyCallback implements OnMapReadyCallback {
	final MainActivity activity;

	MapReadyCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.activity.map = googleMap;
		this.activity.map.setBuildingsEnabled(true);
		this.activity.map.setTrafficEnabled(false);
		this.activity.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		this.activity.map.setIndoorEnabled(true);
		this.activity.map.setMyLocationEnabled(true);

		final UiSettings settings = this.activity.map.getUiSettings();
		settings.setCompassEnabled(true);
		// The built-in my-location button is hidden even though the location layer above stays on.
		settings.setMyLocationButtonEnabled(false);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setZoomControlsEnabled(false);

		// The fleet's default coordinates are the fallback. A saved mapCenter when
		// skipNextCameraChange is set comes first, then the map's device location, then the user's
		// address location.
		double latitude = this.activity.getFleetCache().getDefaultLatitude();
		double longitude = this.activity.getFleetCache().getDefaultLongitude();
		// May be null when no fix is known yet; the account address or the defaults are used then.
		final Location locationDevice = this.activity.map.getMyLocation();
		// Consumes the skip flag here, so the saved center is reused once and later camera changes
		// are handled normally.
		if (this.activity.skipNextCameraChange	&& this.activity.mapCenter != null) {
			this.activity.skipNextCameraChange = false;
			latitude = this.activity.mapCenter.latitude;
			longitude = this.activity.mapCenter.longitude;
		} else if (locationDevice != null) {
			latitude = locationDevice.getLatitude();
			longitude = locationDevice.getLongitude();
		} else {
			final UserAccount userAccount = UserAccountManager.getInstance(this.activity).getAccount();
			if (userAccount != null) {
				if (userAccount.hasAddress()) {
					final Address userAddress = userAccount.getAddress();
					if (userAddress.hasLocation()) {
						final GeoLocation location = userAddress.getLocation();
						latitude = location.getLatitude();
						longitude = location.getLongitude();
					}
				}
			}
		}

		final LatLng latLng = new LatLng(latitude, longitude);
		this.activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));
		this.activity.map.setOnMapClickListener(new MapClickListener(this));
		this.activity.map.setOnMyLocationChangeListener(new MyLocationListener(this));
		this.activity.map.setOnCameraChangeListener(new CameraChangeListener(this));
		this.activity.map.setOnMarkerClickListener(new MarkerClickListener(this));
		// Set only after the map and its listeners are set up; BookingAnimationListener checks
		// this flag before showing a booking.
		this.activity.mapReady = true;
	}
}
