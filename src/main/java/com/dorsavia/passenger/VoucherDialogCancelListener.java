/*
 * Closes the voucher dialog without changing the draft booking's voucher: it hides the keyboard
 * for the input and clears voucherDialogVisible, so typed text is not applied.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Listener when CANCEL is clicked in the voucher code dialog.
 */
class VoucherDialogCancelListener implements DialogInterface.OnClickListener {
    final ConfirmBookingActivity activity; // caller's class
    /**
     * Input whose keyboard is hidden; its text is ignored on cancel.
     */
    final EditText voucherInput;

    VoucherDialogCancelListener(ConfirmBookingActivity activity, EditText voucherInput) {
        this.voucherInput = voucherInput;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(voucherInput);
        activity.voucherDialogVisible = false;
    }
}
