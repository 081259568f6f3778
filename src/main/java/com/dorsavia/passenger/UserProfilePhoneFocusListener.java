package com.dorsavia.passenger;

import android.view.View;

/**
 * Formats the phone number field of the profile when it loses focus.
 *
 * @see UserProfileActivity
 */
class UserProfilePhoneFocusListener implements View.OnFocusChangeListener {

    final UserProfileActivity activity;

    UserProfilePhoneFocusListener(final UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only when focus leaves the field, so the number is not reformatted while it is typed.
        if (!hasFocus) {
            activity.formatPhoneNumber(true);
        }
    }

}
