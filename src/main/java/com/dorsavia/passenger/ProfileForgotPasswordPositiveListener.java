/*
 * Handles the OK button of the profile's forgot-password dialog. The trimmed address is checked
 * with CommonUtils.isValidEmail, and a valid one is sent with AccountRequests.requestPasswordReset
 * while the busy spinner shows. The callback hides the spinner and raises an alert with either the
 * server's error text, falling back to a generic message, or the "email sent" text. An invalid
 * address raises an error alert at once. In both cases the keyboard is hidden and
 * forgotPasswordDialogShown is reset, so the dialog can be opened again.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;

import nl.bizdrive.android.passenger.R;

import brimedor.CommonUtils;

/**
 * Takes the email address from the profile's forgot password dialog and sends a password reset request.
 *
 * @see UserProfileActivity
 */
class ProfileForgotPasswordPositiveListener implements DialogInterface.OnClickListener {

    final UserProfileActivity activity;
    final EditText text;

    ProfileForgotPasswordPositiveListener(final UserProfileActivity activity, final EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Trimmed so spaces around a typed or pasted address do not fail the check.
        final String address = text.getText().toString().trim();
        if (CommonUtils.isValidEmail(address)) {
            activity.showBusySpinner();
            AccountRequests.requestPasswordReset(activity, address, new ApiCallback() {
                @Override
                protected void onResponse(RequestResultEvent event) {
                    activity.hideBusySpinner();
                    // The one error flag picks the body, the title (error or attention) and the
                    // alert's error flag.
                    final boolean error = event.isError();
                    final String body = error ? event.getErrorTextOr(activity.getLocalizedString(R.string.generic_unexpected_error))
                            : activity.getLocalizedString(R.string.password_change_email_sent);
                    AppController.getInstance().showAlert(new AlertMessage(activity.getLocalizedString(
                            error ? R.string.dialog_error_title : R.string.title_attention), body, error, 7000, event.requestId));
                }
            });
        } else {
            // -1 goes in the request id slot because no request was sent on this path.
            AppController.getInstance().showAlert(new AlertMessage(activity.getLocalizedString(R.string.dialog_error_title), activity.getLocalizedString(R.string.input_error_email_invalid), true, 7000, -1));
        }
        // allow new dialog to get shown for retry use
        activity.hideKeyboard(text);
        activity.forgotPasswordDialogShown = false;
    }

}
