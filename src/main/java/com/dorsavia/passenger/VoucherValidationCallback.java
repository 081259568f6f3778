/*
 * Completes the voucher check started by VoucherDialogOkListener, reaching the activity through
 * that listener. The spinner is hidden first. An error response shows the server's text, or a
 * generic invalid-code message when there is none. A success response is turned into a Voucher: a
 * non-null voucher shows a confirmation with its message, puts its code on the button and the
 * draft booking, and requests the fare again. A null voucher is reported as an invalid code.
 * Submitting is enabled again at the end in both cases.
 */
package com.dorsavia.passenger;

import nl.bizdrive.android.passenger.R;

import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Voucher;

import org.json.JSONException;

import brimedor.AppLog;

class VoucherValidationCallback extends ApiCallback {
    /**
     * Listener whose activity field is the screen this callback updates.
     */
    final VoucherDialogOkListener dialogListener;

    VoucherValidationCallback(VoucherDialogOkListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onResponse(RequestResultEvent requestResult) {
        AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] Calling hideBusySpinner");
        dialogListener.activity.hideBusySpinner();

        if (requestResult.isError()) {
            AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] promo code invalid");

            // Prefers the error text from the response; the localized invalid-code message is the
            // fallback.
            String errorText = requestResult.getErrorTextOr(dialogListener.activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid));
            AppController.getInstance().showAlert(new AlertMessage(
                    dialogListener.activity.getLocalizedString(R.string.dialog_error_title),
                    errorText,
                    true, 7000, requestResult.requestId));
        } else {
            AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] voucher API listener - OK response");
            // A non-error response can still be rejected when fromJson returns null.
            Voucher voucher = Voucher.fromJson(requestResult.response);

            // just log on debug
            try {
                // toString(4) indents the JSON by four spaces for the debug log; a JSONException
                // here is only logged and does not affect the result.
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] Voucher json:" + requestResult.response.toString(4));
            } catch (JSONException e) {
                AppLog.logException("[CONFIRM BOOKING ACTIVITY] Could not print JSON voucher representation ", e);
            }

            // voucher is valid
            if (voucher != null) {
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] voucher valid");
                // The success alert passes false where the error alerts pass true, and uses the
                // voucher's own message as its body.
                AppController.getInstance().showAlert(new AlertMessage(
                        dialogListener.activity.getLocalizedString(R.string.confirmation_popup_promo_code_valid),
                        voucher.getMessage(),
                        false, 7000, requestResult.requestId));

                // The button and the draft take the code from the response, not the typed text.
                dialogListener.activity.voucherButton.setText(voucher.getCode());
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] voucher code:" + voucher.getCode());

                synchronized (dialogListener.activity.draftBooking) {
                    if (dialogListener.activity.draftBooking != null) {
                        dialogListener.activity.draftBooking.setVoucherCode(voucher.getCode());
                    }
                }
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] calling RequestFare");
                dialogListener.activity.requestFareEstimate();
            } else {
                // invalid voucher code
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] show error voucher code");
                AppController.getInstance().showAlert(new AlertMessage(
                        dialogListener.activity.getLocalizedString(R.string.dialog_error_title),
                        dialogListener.activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid),
                        true, 7000, requestResult.requestId));
            }
        }

        // Undoes the setSubmitEnabled(false) made when the request was sent.
        dialogListener.activity.setSubmitEnabled(true);
    }
}
