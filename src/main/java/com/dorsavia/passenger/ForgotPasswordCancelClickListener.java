package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Click listener for the cancel button from the forgot password dialog.
 */
class ForgotPasswordCancelClickListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;
    final EditText text;

    ForgotPasswordCancelClickListener(final LoginActivity activity, final EditText text) {
        super();
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // allow new dialog to get shown for retry use
        activity.hideKeyboard(text);
        // Resetting the flag lets the forgot password dialog open again. The keyboard is hidden
        // first because the input belonged to the dialog.
        activity.forgotPasswordDialogShown = false;
    }

}
