/*
 * Calls scheduleSearch on AddressSearchActivity after every change to the search text; the other
 * two TextWatcher callbacks do nothing.
 */
package com.dorsavia.passenger;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Starts a (debounced) address search whenever the search text changes.
 */
class SearchTextWatcher implements TextWatcher {
    final AddressSearchActivity activity;

    SearchTextWatcher(AddressSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each edit, including one that clears the field.
        activity.scheduleSearch();
    }
}
