/*
 * Turns the cash or card radio choice into a payment method on ConfirmBookingActivity's draft
 * booking, then updates the payment label and card area and asks for a new fare estimate. A
 * non-cash choice becomes PAYPAL when the fleet is PayPal-only or its payment method is PAYPAL,
 * and CREDIT_CARD otherwise.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.widget.RadioGroup;

import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.model.CompanyConfig;

import nl.bizdrive.android.passenger.R;

/**
 * Applies the payment method picked with the cash / card radio buttons to the draft booking.
 * The card button stands for PayPal when the fleet pays with PayPal.
 */
class PaymentSelectorListener implements RadioGroup.OnCheckedChangeListener {
    final ConfirmBookingActivity activity;

    PaymentSelectorListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The fleet config is read only for a non-cash choice, and that path needs it non-null.
        final CompanyConfig fleet = activity.getFleetCache();
        final CommonParams.PAYMENT_METHOD method;
        if (checkedId == R.id.radiobutton_confirm_booking_payment_method_cash) {
            method = CommonParams.PAYMENT_METHOD.CASH;
        } else if (fleet.isPaypalOnly() || fleet.getPaymentMethod() == CommonParams.PAYMENT_METHOD.PAYPAL) {
            method = CommonParams.PAYMENT_METHOD.PAYPAL;
        } else {
            method = CommonParams.PAYMENT_METHOD.CREDIT_CARD;
        }
        // The method is stored while holding the draft booking's lock.
        synchronized (activity.draftBooking) {
            activity.draftBooking.setPaymentMethod(method);
        }

        // Only card payment shows the selected card row and refreshes it; cash and PayPal hide the
        // row and disable the card button.
        if (method == CommonParams.PAYMENT_METHOD.CREDIT_CARD) {
            activity.paymentLabel.setText(R.string.new_booking_selected_card);
            activity.selectedPaymentContainer.setVisibility(View.VISIBLE);
            activity.refreshSelectedCard();
        } else {
            activity.paymentLabel.setText(method == CommonParams.PAYMENT_METHOD.CASH
                    ? R.string.new_booking_selected_cash : R.string.new_booking_dialog_payment_method_paypal);
            activity.selectedPaymentContainer.setVisibility(View.GONE);
            activity.selectCardButton.setEnabled(false);
        }
        // Runs last, after the draft booking already holds the new method.
        activity.requestFareEstimate();
    }
}
