package com.dorsavia.passenger.network;

import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.listener.AddressListener;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.util.ErrorLogger;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import nl.bizdrive.android.passenger.R;

import org.json.JSONArray;

import brimedor.HmacUrlSigner;
import brimedor.UrlSigner;

/**
 * The maps API calls (Google's place autocomplete, details, text search and geocoding web services). The callbacks
 * get Google's JSON in {@code event.response}; a ZERO_RESULTS status means an empty list.
 */
public final class AddressSearchService {

    private AddressSearchService() {
    }

    /**
     * The key is added to the caller's map, so that map must be mutable and is changed.
     */
    private static int get(REQUEST_TYPE type, String path, Map<String, String> query, ApiCallback callback) {
        AppController app = AppController.getInstance();
        query.put("key", app.getString(R.string.maps_api_key));
        UrlSigner signer = null;
        String signingKey = app.getString(R.string.maps_url_signing_key);
        // URLs are signed only when a signing key is configured. If the key cannot be read, the
        // error is logged and the request goes out unsigned.
        if (!TextUtils.isEmpty(signingKey)) {
            try {
                signer = new HmacUrlSigner(signingKey);
            } catch (IOException e) {
                ErrorLogger.logException(e, "invalid maps url signing key");
            }
        }
        // The signer, or null, is passed along so the full URL with its query can be signed.
        return RequestFactory.enqueue(type, REQUEST_FORMAT.JSON, app.getString(R.string.maps_api_base_url) + path,
                query, null, null, callback, signer);
    }

    private static String latLng(LatLng location) {
        // Locale.US keeps the decimal point a dot. Under nl_NL, %f would write "52,370000", which
        // clashes with the comma between latitude and longitude.
        return String.format(Locale.US, "%f,%f", location.latitude, location.longitude);
    }

    /**
     * Autocomplete: the response holds `predictions` ({description, place_id}).
     *
     * @param location     where to look around, may be null
     * @param radiusMeters the radius around the location, may be null
     */
    public static int searchAddresses(CompanyConfig fleet, String query, LatLng location, Integer radiusMeters,
                                      ApiCallback callback) {
        // Null parameters are left out, and the radius is sent only together with a location.
        Map<String, String> params = AccountRequests.params("input", query,
                "location", location == null ? null : latLng(location),
                "radius", location == null || radiusMeters == null ? null : radiusMeters.toString());
        return get(REQUEST_TYPE.MAPS_PLACE_AUTOCOMPLETE, "place/autocomplete/json", params, callback);
    }

    /** Place details of the suggestion: the response holds `result` */
    public static int fetchAddressDetails(CompanyConfig fleet, AddressSuggestion suggestion, ApiCallback callback) {
        // A null suggestion sends an empty placeid rather than skipping the request.
        return get(REQUEST_TYPE.MAPS_PLACE_DETAILS, "place/details/json",
                AccountRequests.params("placeid", suggestion == null ? "" : suggestion.getPlaceId()), callback);
    }

    /** Text search for the suggestion's description: the response holds `results` */
    public static int textSearch(CompanyConfig fleet, AddressSuggestion suggestion,
                                              ApiCallback callback) {
        return get(REQUEST_TYPE.MAPS_PLACE_TEXT_SEARCH, "place/textsearch/json",
                AccountRequests.params("query", suggestion == null ? "" : suggestion.getDescription()), callback);
    }

    /** Reverse geocoding: calls the listener (on the main thread) with the nearest address, or null */
    public static int reverseGeocode(CompanyConfig fleet, LatLng location, final AddressListener listener) {
        return get(REQUEST_TYPE.MAPS_GEOCODE, "geocode/json", AccountRequests.params("latlng", latLng(location)),
                new ApiCallback() {
                    @Override
                    protected void onResponse(RequestResultEvent event) {
                        // An error and an empty result both give the listener null. Only the first
                        // result is turned into an address.
                        JSONArray results = event.isError() ? null : event.response.optJSONArray("results");
                        listener.onAddressReceived(results == null || results.length() == 0 ? null
                                : Address.fromPlaceResult(results.optJSONObject(0)));
                    }
                });
    }
}
