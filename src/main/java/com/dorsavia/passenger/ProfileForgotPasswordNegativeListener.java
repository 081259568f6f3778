package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Click listener for the cancel button of the profile's forgot password dialog.
 */
class ProfileForgotPasswordNegativeListener implements DialogInterface.OnClickListener {

    final UserProfileActivity activity;
    final EditText text;

    ProfileForgotPasswordNegativeListener(final UserProfileActivity activity, final EditText text) {
        this.activity = activity;
        this.text = text;
    }

    /**
     * Cancel sends nothing. It only hides the keyboard and lets the dialog be shown again.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // allow new dialog to get shown for retry use
        activity.hideKeyboard(text);
        activity.forgotPasswordDialogShown = false;
    }

}
