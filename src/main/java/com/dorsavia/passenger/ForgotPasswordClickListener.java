package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.model.AlertMessage;

import nl.bizdrive.android.passenger.R;

import brimedor.CommonUtils;

/**
 * Takes the email address from the forgot password dialog and sends a password reset request to the server.
 *
 * @see LoginActivity
 */
class ForgotPasswordClickListener implements DialogInterface.OnClickListener {

    final LoginActivity activity;
    final EditText text;

    ForgotPasswordClickListener(final LoginActivity activity, final EditText text) {
        super();
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Whitespace is trimmed before validation, so an address pasted with spaces around it
        // still passes.
        final String address = text.getText().toString().trim();
        if (CommonUtils.isValidEmail(address)) {
            final ForgotPasswordCallback callback = new ForgotPasswordCallback(this);
            // The spinner is shown before the request, and ForgotPasswordCallback hides it once
            // any response arrives.
            activity.showBusySpinner();
            AccountRequests.requestPasswordReset(activity.getActivityContext(), address, callback);
        } else {
            // An invalid address sends no request. The alert has no request id to refer to, so -1
            // is passed.
            AppController.getInstance().showAlert(new AlertMessage(activity.getLocalizedString(R.string.dialog_error_title), activity.getLocalizedString(R.string.input_error_email_invalid), true, 7000, -1));
        }
        // allow new dialog to get shown for retry use
        activity.hideKeyboard(text);
        // The flag is reset on both paths, so the dialog can be reopened for a retry.
        activity.forgotPasswordDialogShown = false;
    }

}
