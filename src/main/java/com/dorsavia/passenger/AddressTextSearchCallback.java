/*
 * Turns an autocomplete response into the search screen's result list: predictions are parsed into
 * suggestions, their descriptions become the rows, and both are written into the activity's shared
 * fields and its adapter. A failed request queues an alert and leaves the current list as it is.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.util.ErrorLogger;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * Shows the autocomplete predictions of an address search in the result list.
 */
class AddressTextSearchCallback extends ApiCallback {
    final AddressSearchActivity activity;
    final String query;

    AddressTextSearchCallback(AddressSearchActivity activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        activity.hideBusySpinner();
        // ZERO_RESULTS counts as an empty result, not a failure, even when the event is flagged as
        // an error.
        boolean none = event.response != null && "ZERO_RESULTS".equals(event.response.optString("status"));
        if (event.isError() && !none) {
            AppLog.logWarning("address search failed for: " + query);
            AppController.getInstance().showAlert(new AlertMessage(activity.getLocalizedString(R.string.dialog_error_title),
                    event.getErrorTextOr(activity.getLocalizedString(R.string.address_search_failed)), true, 3500, event.requestId));
            return;
        }
        List<AddressSuggestion> suggestions = new ArrayList<>();
        // With no predictions the loop is skipped, so the list ends up cleared.
        JSONArray predictions = none ? null : event.response.optJSONArray("predictions");
        // A bad prediction ends the parsing; the ones parsed before it are still shown.
        try {
            for (int i = 0; predictions != null && i < predictions.length(); i++) {
                suggestions.add(AddressSuggestion.fromJson(predictions.getJSONObject(i)));
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, "invalid address prediction");
        }
        // texts[i] is the description of suggestions.get(i), so a row index also picks its
        // suggestion in results.
        String[] texts = new String[suggestions.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = suggestions.get(i).getDescription();
        }
        activity.results = suggestions;
        activity.items = texts;
        // Clearing first keeps rows of the previous query from staying in the list.
        activity.resultsAdapter.clear();
        activity.resultsAdapter.addAll((Object[]) texts);
        activity.resultsAdapter.notifyDataSetChanged();
    }
}
