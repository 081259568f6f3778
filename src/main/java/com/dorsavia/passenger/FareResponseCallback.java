/*
 * Turns a fare-estimate response into state on the owning ConfirmBookingActivity. On success it
 * stores the ETA and a parsed Fare, then passes the formatted total to updateSubmitButton. On
 * failure it shows an error alert and posts a BookingEvent of type ERROR with the request id.
 * Either way, the busy spinner is hidden and the confirm button is enabled again at the end.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.util.ErrorLogger;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Fare;

import de.greenrobot.event.EventBus;

import java.util.Currency;
import java.util.Locale;
import java.util.Set;

import nl.bizdrive.android.passenger.R;

import org.json.JSONObject;

import brimedor.AppLog;

class FareResponseCallback extends ApiCallback {
    /**
     * Activity whose draftBooking, fareEstimate, submit button and spinner this callback updates.
     */
    final ConfirmBookingActivity activity;

    FareResponseCallback(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onResponse(RequestResultEvent requestResult) {
        String formattedFare = null;
        AppLog.logDebug("Received AppEvent: " + requestResult.requestType);

        if (!requestResult.isError()) {
            if (requestResult.response.has("fare")) {
                JSONObject fareResponse = requestResult.response.optJSONObject("fare");
                if (fareResponse != null) {
                    formattedFare = fareResponse.optString("formatted_total_cost");
                    // A missing "eta" key sets the ETA to null rather than 0, so an ETA from an
                    // earlier estimate does not survive.
                    activity.draftBooking.setEta(fareResponse.has("eta") ? fareResponse.optLong("eta") : null);

                    // If the formatted total cannot be parsed into a price, fareEstimate keeps its
                    // previous value, but the button text is still updated below.
                    Double price = ErrorLogger.parsePrice(Locale.getDefault(), formattedFare);
                    if (price != null) {
                        String currencyCode = null;
                        try {
                            // Currency.getInstance(Locale) throws for a locale without a supported
                            // country, so the exception is logged and the Fare is built with a
                            // null currency code.
                            Currency currency = Currency.getInstance(Locale.getDefault());
                            if (currency != null)
                                currencyCode = currency.getCurrencyCode();
                        } catch (Exception e) {
                            final String errorDetails = "error in getting currency for locale " + Locale.getDefault();
                            AppLog.logError(errorDetails);
                            ErrorLogger.logException(e, errorDetails);
                        }

                        activity.fareEstimate = new Fare(price, currencyCode);
                    }

                }
                // Runs whenever the response has a "fare" key; if that value is not an object,
                // formattedFare is still null here.
                activity.updateSubmitButton(formattedFare);
            }
        } else {
            AppLog.logInfo("Error with request of type PAPI_LOCATIONS_FARE, requestId =" + requestResult.requestId);
            AppController.getInstance().showAlert(new AlertMessage(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    requestResult.getErrorTextOr(activity.getLocalizedString(R.string.msg_unknown_error_body)),
                    true, 3500, requestResult.requestId));

            EventBus.getDefault().post(new
                    BookingEvent(BookingEvent.TYPE.ERROR, (Set) null,
                    requestResult.requestId));
        }

        // Reached on both the success and the error path, so the confirm button does not stay
        // disabled after a reply.
        activity.hideBusySpinner();
        activity.confirmButton.setEnabled(true);
    }
}
