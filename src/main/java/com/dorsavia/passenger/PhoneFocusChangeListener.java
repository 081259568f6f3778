package com.dorsavia.passenger;

import android.view.View;

/**
 * Listener to handle focus changes in the phone number field.
 *
 * @see LoginActivity
 */
class PhoneFocusChangeListener implements View.OnFocusChangeListener {

    final LoginActivity activity;

    PhoneFocusChangeListener(final LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // Formatting runs only when focus leaves the field, and it passes true to allow an
            // error alert.
            activity.formatPhoneNumber(true);
        }
    }

}
