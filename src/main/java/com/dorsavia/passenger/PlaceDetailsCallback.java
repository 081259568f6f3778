/*
 * Receives the address found for a map point and shows it in the main activity's address field.
 * The point given at construction becomes the location stored on centerAddress, so the address
 * stays tied to the queried map position.
 */
package com.dorsavia.passenger;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.passenger.listener.AddressListener;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.GeoLocation;
import com.dorsavia.passenger.util.ErrorLogger;

import nl.bizdrive.android.passenger.R;
import brimedor.AppLog;

class PlaceDetailsCallback implements AddressListener {
	final MainActivity activity;
	final LatLng location;

	PlaceDetailsCallback(MainActivity activity, LatLng latLng) {
		this.activity = activity;
		this.location = latLng;
	}

	@Override
	public void onAddressReceived(Address address) {
		// Any exception while updating the views is logged and reported rather than thrown out of
		// the callback.
		try {
			this.activity.hideAddressProgress();
			// A null result only hides progress and logs; centerAddress and the field keep their
			// previous values.
			if (address == null) {
				AppLog.logInfo("No results for the address search at: " + this.activity.mapCenter);
			} else {
				AppLog.logDebug("Received address details: " + address.getDetails().toString());
				final String addressText = address.getText();
				// An address with empty text is not stored; the field shows a generic hint and
				// centerAddress stays unchanged.
				if (!TextUtils.isEmpty(addressText)) {
					synchronized (this) {
						this.activity.centerAddress = address;
						this.activity.centerAddress.setLocation(new GeoLocation(this.location.latitude, this.location.longitude));
					}
					this.activity.addressText.setText(addressText);
				} else {
					this.activity.addressText.setText(this.activity.getLocalizedString(R.string.address_search_generic_hint));
				}
			}
		} catch (final Exception e) {
			AppLog.logError("place details failed");
			ErrorLogger.report(e, "place details failed");
		}
	}
}
