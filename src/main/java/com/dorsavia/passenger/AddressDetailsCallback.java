package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.util.ErrorLogger;

import org.json.JSONObject;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * Returns the address of the picked suggestion to the caller; without details it falls back to a text search.
 */
class AddressDetailsCallback extends ApiCallback {
    final AddressSearchActivity activity;
    final AddressSuggestion suggestion;

    AddressDetailsCallback(AddressSearchActivity activity, AddressSuggestion suggestion) {
        this.activity = activity;
        this.suggestion = suggestion;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        activity.hideBusySpinner();
        // isError is tested first so the response is not read for a failed request. A failed
        // request and a result without an address both lead to the text search.
        if (event.isError() || !returnAddress(activity, event.response.optJSONObject("result"))) {
            AppLog.logWarning("no details for " + suggestion + ", trying a text search");
            activity.runAddressTextSearch(suggestion);
        }
    }

    /**
     * Finishes the search with the address of a place result as "asr_address".
     *
     * @return false if the result holds no address
     */
    static boolean returnAddress(AddressSearchActivity activity, JSONObject result) {
        try {
            // A missing result, or one that Address.fromPlaceResult gives no address for, returns
            // false. Parse exceptions are logged and also return false.
            Address address = result == null ? null : Address.fromPlaceResult(result);
            if (address != null) {
                // The caller reads the address as a JSON string under the key "asr_address".
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("asr_address", address.toJson().toString()));
                activity.finish();
                // This comes after finish() so the given animations replace the default exit
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, "invalid place result");
        }
        return false;
    }
}
