/*
 * Collects a card holder name, card number, security code and expiry month and year, checks them
 * locally, and sends a valid set to CardManager to create the card for the signed-in account.
 * Tapping the create button runs validateInput: a failure is shown as an alert and logged to
 * Answers, while a pass sets requestPending, shows the spinner and disables the button until a
 * CardEvent arrives. requestPending is the shared state. It is saved with the instance state,
 * restored in initViews and reapplied to the spinner and button in onResume, and close refuses to
 * leave while it is set. A NEW_OR_UPDATED event finishes with RESULT_OK and the new card id, and
 * an ERROR event re-enables the form.
 */
package com.dorsavia.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.CardCallback;
import com.dorsavia.passenger.model.UserAccount;

import java.util.Calendar;
import java.util.TimeZone;

import nl.bizdrive.android.passenger.R;
import brimedor.AppLog;

public class AddCardActivity extends PassengerBaseActivity implements View.OnClickListener {

    // state
    private boolean requestPending = false;
    // UI
    private EditText nameEditText;
    private EditText numberEditText;
    private EditText securityCodeEditText;
    private EditText expMonthEditText;
    private EditText expYearEditText;
    private Button cancelButton;
    private TextView createCardButton;
    /*************
     * Base Class Functions
     ***********************/

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_add_card;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_add_card_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes, so a recreated activity stays
            // locked while a create request is still in flight.
            this.requestPending = savedInstanceState.getBoolean("add_card_request_pending", false);
        }

        // read UI elements
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        nameEditText = (EditText) findViewById(R.id.text_add_card_name);
        // Only the name and number fields are emptied here; the security code and expiry fields
        // are left as they are.
        nameEditText.setText("");
        numberEditText = (EditText) findViewById(R.id.text_add_card_number);
        numberEditText.setText("");
        securityCodeEditText = (EditText) findViewById(R.id.text_add_card_security_code);
        expMonthEditText = (EditText) findViewById(R.id.text_add_card_exp_date_month);
        expYearEditText = (EditText) findViewById(R.id.text_add_card_exp_date_year);
        createCardButton = (TextView) findViewById(R.id.button_create_new_card);
        createCardButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including after recreation, so the spinner and the button's
        // enabled state always match requestPending.
        if (requestPending) {
            showBusySpinner();
        } else {
            hideBusySpinner();
        }
        createCardButton.setEnabled(!requestPending);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug("");
        super.onSaveInstanceState(outState);
        // Without this key, a recreated activity would treat an in-flight request as finished and
        // allow a second submit.
        outState.putBoolean("add_card_request_pending", requestPending);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm_booking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (itemId == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes through close, so it is blocked in the same way while a request is pending.
        close();
    }

    /**************
     * EVENTS
     *********/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                close();
                break;
            case R.id.button_create_new_card:
                String holderName = nameEditText.getText().toString().trim();
                // Inner spaces are stripped so that grouped input such as "1234 5678" still passes
                // the digits-only check in validateInput.
                String number = numberEditText.getText().toString().trim().replace(" ", "");
                String securityCode = securityCodeEditText.getText().toString().trim();
                String expirationMonth = expMonthEditText.getText().toString().trim();
                String expirationYear = expYearEditText.getText().toString().trim();
                // The error is a string resource id, and -1 means every check passed.
                int error = validateInput(holderName, number, securityCode, expirationMonth, expirationYear);
                if (error != -1) {
                    String errMsg = getLocalizedString(error);
                    AppController.getInstance().showAlert(new AlertMessage(
                            getLocalizedString(R.string.dialog_error_title),
                            errMsg, true, 7000, -1));
                    Answers.getInstance().logEvent("add_card_form_validation_error", new EventAttributes().put("error_msg", errMsg));
                } else {
                    CardCallback callback = new CardCallback(holderName, number, securityCode, expirationMonth, expirationYear);
                    UserAccount user = UserAccountManager.getInstance(this).getAccount();
                    // With no signed-in account nothing is sent and requestPending stays false, so
                    // the form remains usable.
                    if (user != null) {
                        showBusySpinner();
                        // This is set before the request so that close and onResume see it; only a
                        // NEW_OR_UPDATED or ERROR CardEvent clears it.
                        requestPending = true;
                        createCardButton.setEnabled(false);
                        CardManager.getInstance(this, user.getId()).createCard(getFleetCache(), user, callback);
                    }
                }
                // The keyboard is hidden on both the error path and the submit path.
                hideCurrentKeyboard();
                break;
        }
    }

    /**
     * Returns the string resource of the first validation error, or -1 if the input is valid.
     */
    private int validateInput(String holderName, String number, String securityCode, String expirationMonth, String expirationYear) {
        // Checks run in the order name, number, security code, expiry, and the first failure is
        // returned; -1 comes back only when all of them pass.
        int result = -1;
        // check name
        if (TextUtils.isEmpty(holderName) || (holderName.length() < 4)
                || (getFleetCache().getPaymentGatewayOperator() == CommonParams.PAYMENT_GATEWAY_OPERATOR.CP && holderName.split(" ").length < 2)) {
            // The name needs at least four characters, and under the CP gateway it also needs two
            // space-separated parts. For example, "Annabel" fails under CP while "Ann Lee" passes.
            result = R.string.new_card_error_invalid_holder_name;
        }
        // check number
        else if (TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number)) {
            // Only emptiness and digits are checked here, not length.
            result = R.string.new_card_error_invalid_card_number;
        }
        // check security code
        else if (TextUtils.isEmpty(securityCode) || !TextUtils.isDigitsOnly(securityCode)) {
            result = R.string.new_card_error_invalid_cvv_number;
        }
        // check expiration date
        else {
            // check expiration month/year structure
            if (!TextUtils.isEmpty(expirationMonth)) {
                // Month and year are each optional: an empty field skips its own check and also
                // skips the expiry comparison below.
                if (!TextUtils.isDigitsOnly(expirationMonth)) {
                    return R.string.new_card_error_invalid_expiration_date;
                }
                // The error is preset so that the NumberFormatException path returns it.
                // isDigitsOnly admits strings too long for an int, such as ten nines, and those
                // end up there.
                result = R.string.new_card_error_invalid_expiration_date;
                try {
                    int month = Integer.parseInt(expirationMonth);
                    // "00" and "13" fail here, while "1" and "12" pass.
                    if ((month < 1) || (month > 12)) {
                        return R.string.new_card_error_invalid_expiration_date;
                    }
                } catch (NumberFormatException e) {
                    return result;
                }
            }
            if (!TextUtils.isEmpty(expirationYear)) {
                if (!TextUtils.isDigitsOnly(expirationYear)) {
                    return R.string.new_card_error_invalid_expiration_date;
                }
                result = R.string.new_card_error_invalid_expiration_date;
                try {
                    int year = Integer.parseInt(expirationYear);
                    // Since isDigitsOnly rejects a minus sign, this effectively rejects three or
                    // more significant digits, so "123" fails.
                    if ((year < 0) || (year > 99)) {
                        return R.string.new_card_error_invalid_expiration_date;
                    }
                } catch (NumberFormatException e) {
                    return result;
                }
            }
            // check if not expired
            if (!TextUtils.isEmpty(expirationYear) && !TextUtils.isEmpty(expirationMonth)) {
                result = R.string.new_card_error_invalid_expiration_date;
                try {
                    int itemMonth = Integer.parseInt(expirationMonth);
                    // A two-digit year yy is read as 2000 + yy.
                    int itemYear = Integer.parseInt(expirationYear) + 2000;
                    Calendar now = Calendar.getInstance(TimeZone.getDefault());
                    now.setTimeInMillis(System.currentTimeMillis());
                    int nowMonth = now.get(Calendar.MONTH) + 1; // Calendar months are zero-based
                    int nowYear = now.get(Calendar.YEAR);
                    // A card that expires in the current month of the current year passes. For
                    // example, if the current month is 6, card month 5 of the same year fails and
                    // card month 6 passes.
                    if ((itemYear < nowYear) || ((itemYear == nowYear) && (itemMonth < nowMonth))) {
                        return R.string.new_card_error_invalid_expiration_date;
                    }
                } catch (NumberFormatException e) {
                    return result;
                }
            }
            // Reaching this point means every present expiry field passed, so the preset error is
            // cleared.
            result = -1;
        }
        return result;
    }

    /**********
     * INTERNAL
     *****/


    public void close() {
        // Leaving during a request is refused with an alert; the user has to wait for the
        // CardEvent.
        if (requestPending) {
            AppController.getInstance().showAlert(new AlertMessage(
                    getLocalizedString(R.string.title_attention),
                    getLocalizedString(R.string.generic_wait_request_completion),
                    true, 3500, -1));
        } else {
            // cleaning up the keyboard
            hideCurrentKeyboard();

            // return from activity
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public void onEventMainThread(CardEvent event) {
        AppLog.logDebug("Received CardEvent: " + event.type);
        // On success the activity closes itself and hands the result to its caller.
        if (event.type == CardEvent.TYPE.NEW_OR_UPDATED) {
            AppLog.logDebug("Creating new card successful");
            requestPending = false;
            hideBusySpinner();

            Intent data = new Intent();
            // The caller reads the first card id from the event under the "ac_token" extra.
            data.putExtra("ac_token", event.getFirstCardId());
            setResult(Activity.RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (event.type == CardEvent.TYPE.ERROR) {
            AppLog.logWarning("creating a new card failed");
            requestPending = false;
            hideBusySpinner();

            // Re-enabling the button lets the user correct the input and submit again.
            createCardButton.setEnabled(true);

            String message = event.message;
            // Falls back to a generic failure text when the event carries no message.
            if (message == null) {
                message = getLocalizedString(R.string.payment_message_creating_card_failed);
            }

            AppController.getInstance().showAlert(new AlertMessage(
                    getLocalizedString(R.string.dialog_error_title),
                    message,
                    true, -1, -1));
        } else {
            AppLog.logDebug("event ignored");
        }

    }

    /**
     * AppEvent - not interested
     */
    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);

        AppLog.logError("ignoring event, nothing to be done here");
    }
}
