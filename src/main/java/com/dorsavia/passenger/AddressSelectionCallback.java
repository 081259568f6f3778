/*
 * Handles a text-search response for a picked suggestion: the first result goes through
 * AddressDetailsCallback.returnAddress, which finishes the search screen when it yields an
 * address, and any other outcome queues an error alert with AppController.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.network.ApiCallback;

import org.json.JSONArray;

import nl.bizdrive.android.passenger.R;

/**
 * Returns the first text-search result for a suggestion to the caller.
 */
class AddressSelectionCallback extends ApiCallback {
    final AddressSearchActivity activity;
    final AddressSuggestion suggestion;

    AddressSelectionCallback(AddressSearchActivity activity, AddressSuggestion suggestion) {
        this.activity = activity;
        this.suggestion = suggestion;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        activity.hideBusySpinner();
        JSONArray results = event.isError() ? null : event.response.optJSONArray("results");
        // An empty results array gives a null first object, which returnAddress rejects, so that
        // case also ends in the alert.
        if (results == null || !AddressDetailsCallback.returnAddress(activity, results.optJSONObject(0))) {
            String text = activity.getLocalizedString(R.string.address_search_no_address);
            // For a failed request the server's error text is shown, with the no-address text as
            // the fallback.
            AppController.getInstance().showAlert(new AlertMessage(activity.getLocalizedString(R.string.dialog_error_title),
                    event.isError() ? event.getErrorTextOr(text) : text, true, 3500, event.requestId));
        }
    }
}
