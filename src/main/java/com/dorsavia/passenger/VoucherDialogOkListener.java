/*
 * Handles OK in the voucher dialog. The input is trimmed and upper-cased. If the draft already has
 * a voucher and the input is empty, the voucher is removed and the fare is estimated again.
 * Otherwise the code is checked locally against the fleet's length limits and for spaces. A
 * failing non-empty code shows an alert, while a passing code goes to
 * AccountRequests.validateVoucher, with the spinner shown and submit disabled until
 * VoucherValidationCallback runs. The keyboard is hidden and voucherDialogVisible is cleared on
 * every path.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.model.AlertMessage;

import java.util.Locale;

import nl.bizdrive.android.passenger.R;

import brimedor.AppLog;

/**
 * Listener when OK is clicked in the voucher code dialog.
 */
class VoucherDialogOkListener implements DialogInterface.OnClickListener {
    final ConfirmBookingActivity activity; // caller's class
    final EditText voucherInput;

    VoucherDialogOkListener(ConfirmBookingActivity activity, EditText voucherInput) {
        this.voucherInput = voucherInput;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] Voucher dialog onOKcallback called");
        // Upper-casing with Locale.US gives the same result whatever the device language, so
        // "abc12" always becomes "ABC12".
        final String voucher = voucherInput.getText().toString().trim().toUpperCase(Locale.US);
        if (activity.draftBooking.hasVoucher() && voucher.length() == 0) {
            // previously added voucher was cleared, remove it
            AppLog.logDebug("[CONFIRM BOOKING ACTIVITY]  check wether formerly added voucher");

            synchronized (activity.draftBooking) {
                activity.draftBooking.setVoucherCode(null);
            }
            activity.voucherButton.setText(activity.getLocalizedString(R.string.generic_click_here_to_add_new));
            AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] calling RequestFare");
            activity.requestFareEstimate();
        } else {
            // adding new - do some simple validation and if OK apply it
            AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] doesn't have previous voucher");

            AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] voucher length:" + Integer.toString(voucher.length()) + " MinVoucherLength:" + activity.getFleetCache().getMinVoucherLength() + " MaxVoucherLength:" + activity.getFleetCache().getMaxVoucherLength());
            // Example: with a minimum of 4 and a maximum of 10, "AB", an 11-character code and "AB
            // CD" all fail. Empty input with no existing voucher also lands here.
            if (voucher.length() < activity.getFleetCache().getMinVoucherLength() ||
                    voucher.length() > activity.getFleetCache().getMaxVoucherLength() ||
                    voucher.contains(" ")) {
                // Invalid code
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] show promo code invalid");
                // Empty input with no previous voucher closes the dialog without an alert.
                if (voucher.length() != 0) {
                    AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] voucher length <> 0");
                    AppController.getInstance().showAlert(new AlertMessage(
                            activity.getLocalizedString(R.string.dialog_error_title),
                            activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid),
                            true, 7000, -1));
                }
            } else {
                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] Voucher is valid for API validation");

                // The callback keeps this listener and reaches the activity through its activity
                // field.
                VoucherValidationCallback callback = new VoucherValidationCallback(this);

                AppLog.logDebug("[CONFIRM BOOKING ACTIVITY] request voucher Validation");
                AccountRequests.validateVoucher(activity.getFleetCache(), voucher, callback);

                // The response handler hides the spinner and re-enables submit on both the error
                // and the success path.
                activity.showBusySpinner();
                activity.setSubmitEnabled(false);
            }
        }
        activity.hideKeyboard(voucherInput);
        activity.voucherDialogVisible = false;
    }
}
