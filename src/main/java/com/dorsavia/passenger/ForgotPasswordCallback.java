/*
 * Handles the server reply to the password reset request sent by ForgotPasswordClickListener: it
 * hides the busy spinner that listener showed, then shows an alert through AppController, an
 * attention notice on success or an error notice on failure.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;

import nl.bizdrive.android.passenger.R;

/**
 * A callback to be used as a response handler for the password reset request.
 *
 * @see ForgotPasswordClickListener
 */
class ForgotPasswordCallback extends ApiCallback {

    final ForgotPasswordClickListener parent;

    ForgotPasswordCallback(final ForgotPasswordClickListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    protected void onResponse(final RequestResultEvent event) {
        parent.activity.hideBusySpinner();
        if (!event.isError()) {
            // The server's text is preferred even on success, falling back to the localized
            // email-sent message.
            String message = event.getErrorTextOr(parent.activity.getLocalizedString(R.string.password_change_email_sent));
            AppController.getInstance().showAlert(new AlertMessage(parent.activity.getLocalizedString(R.string.title_attention), message, false, 7000, event.requestId));
        } else {
            String errorText = event.getErrorTextOr(parent.activity.getLocalizedString(R.string.generic_unexpected_error));
            // Both alerts pass 7000 and the request id; only this one sets the error flag to true.
            AppController.getInstance().showAlert(new AlertMessage(parent.activity.getLocalizedString(R.string.dialog_error_title), errorText, true, 7000, event.requestId));
        }
    }

}
