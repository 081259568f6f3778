package com.dorsavia.passenger;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.dorsavia.passenger.dialog.ChangePasswordDialog;
import com.dorsavia.passenger.dialog.CountrySelectionDialog;
import com.dorsavia.passenger.util.ErrorLogger;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.UserAccount;

import nl.bizdrive.android.passenger.R;

import brimedor.AndroidUtils;
import brimedor.AppLog;
import brimedor.CommonUtils;

/**
 * An activity representing the user's profile. All non-sensitive details are editable for the user on this screen.
 */
public class UserProfileActivity extends PassengerBaseActivity implements View.OnClickListener, CountrySelectionListener {

    /**
     * The button to leave this screen.
     */
    private Button cancelButton;

    /**
     * The first name input field.
     */
    private EditText firstNameInput;

    /**
     * The last name input field.
     */
    private EditText lastNameInput;

    /**
     * The button to change country
     */
    private ImageButton countryButton;

    /**
     * The phone number input field.
     */
    private EditText phoneInput;

    /**
     * The email input field.
     */
    private EditText emailInput;

    /**
     * The button to reset a forgotten password.
     */
    private TextView forgotPasswordView;

    /**
     * The button to change password.
     */
    private Button changePasswordButton;

    /**
     * The button to save an edited profile.
     */
    private TextView saveButton;

    /**
     * Stores the validated phone number from the input.
     */
    private String validatedPhoneNumber = null;

    /**
     * The ISO-3166 region code. Initialized from the device but may change by user selection.
     */
    private String regionCode = null;

    /**
     * Dialog to allow the user to select a country.
     */
    private DialogFragment countryDialog = null;

    /**
     * Dialog to change the password.
     */
    private DialogFragment changePasswordDialog = null;

    /**
     * An attribute to indicate if a profile update request is currently pending.
     */
    private boolean profileRequestPending = false;

    /**
     * Holds the id of the active profile-update request or null if none is active.
     */
    private Integer pendingRequestId = null;

    /**
     * Set while the forgot password dialog is shown, to avoid showing it twice.
     */
    boolean forgotPasswordDialogShown = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_profile;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_user_profile_activity;
    }

    /**
     * Restores request state and binds the views, fills the form from the cached account, then
     * starts a fetch unless one is already pending.
     */
    @Override
    protected void initViews(final Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // check if the savedInstanceState is not empty to get data from its bundle
        if (savedInstanceState != null) {
            // A restored true flag makes requestProfile below skip a second fetch, and it makes
            // onResume show the spinner again.
            profileRequestPending = savedInstanceState.getBoolean("profile_request_pending", false);
            // The default is -1, so after a restore this field is never null, although it may be
            // -1.
            pendingRequestId = savedInstanceState.getInt("profile_request_id", -1);
        }

        // get views from static xml layout
        cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        firstNameInput = (EditText) findViewById(R.id.input_first_name);
        lastNameInput = (EditText) findViewById(R.id.input_last_name);

        countryButton = (ImageButton) findViewById(R.id.button_country);
        countryButton.setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.input_phone_number);
        phoneInput.setOnFocusChangeListener(new UserProfilePhoneFocusListener(this));

        // setRegionCode updates countryButton, so it may only run after countryButton has been
        // found above.
        setRegionCode(AndroidUtils.getRegionCode(UserProfileActivity.this)); // select the device's current country

        emailInput = (EditText) findViewById(R.id.input_email);

        forgotPasswordView = (TextView) findViewById(R.id.button_forgot_password);
        forgotPasswordView.setOnClickListener(this);

        changePasswordButton = (Button) findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(this);

        saveButton = (TextView) findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        setRegionCode(AndroidUtils.getRegionCode(UserProfileActivity.this)); // select the device's current country


        // update available fields from the input
        loadAccountIntoForm();

        // request a profile request if none is pending
        requestProfile();
    }

    /**
     * The spinner follows the pending flag, so a request started before recreation still shows as
     * busy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // if a request is pending, a busy spinner is shown
        if (profileRequestPending) {
            showBusySpinner();
        } else {
            hideBusySpinner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLog.logDebug("");
        super.onSaveInstanceState(outState);

        // save control data
        outState.putBoolean("profile_request_pending", profileRequestPending);
        // A null id is stored as -1 because a Bundle int cannot hold null. initViews therefore
        // reads back -1, not null.
        outState.putInt("profile_request_id", pendingRequestId == null ? -1 : pendingRequestId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm_booking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes through close(), so it is refused while a profile request is pending.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_cancel:
                // leave the profile screen
                close();
                break;

            case R.id.button_forgot_password:
                showForgotPasswordDialog();
                break;

            case R.id.button_country:
                showCountryDialog();
                break;

            case R.id.button_change_password:
                showChangePasswordDialog();
                break;

            case R.id.button_save:
                // Validation stops at the first error, and the profile is saved only when there is
                // none.
                VALIDATION_ERROR error = validateForm();
                if (error == null) {
                    saveProfile();
                    hideCurrentKeyboard();
                } else {
                    showValidationError(error);
                }
                break;
        }
    }

    /**
     * Closes the activity, or shows a notification to wait if a profile request is still pending.
     */
    public void close() {
        // While a fetch or an update is pending, back and cancel only show a 3500 ms wait alert,
        // and the activity stays open.
        if (profileRequestPending) {
            // wait until the request is completed
            AppController.getInstance().showAlert(new AlertMessage(getLocalizedString(R.string.title_attention), getLocalizedString(R.string.generic_wait_request_completion), true, 3500, -1));
        } else {
            // no request is pending, so close the activity
            hideCurrentKeyboard();
            // A manual close always reports RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
            // The transition must be overridden right after finish() to apply the slide animation
            // to this exit.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // custom animation
        }
    }

    /**
     * Fill the form fields with the user account info
     */
    private void loadAccountIntoForm() {
        // Nothing changes when no account is cached. Only the fields the account has are filled,
        // so other fields keep what was typed.
        UserAccount account = UserAccountManager.getInstance(UserProfileActivity.this).getAccount();
        if (account != null) {
            if (account.hasFirstName()) {
                firstNameInput.setText(account.getFirstName());
            }

            if (account.hasLastName()) {
                lastNameInput.setText(account.getLastName());
            }

            if (account.hasEmail()) {
                emailInput.setText(account.getEmail());
            }

            if (account.hasPhone()) {
                String number = account.getPhone();
                if (!TextUtils.isEmpty(number)) {
                    // Formatting here passes false, so a stored number shown on load never raises
                    // an error alert.
                    phoneInput.setText(number);
                    // format the number according to the region code
                    formatPhoneNumber(false);
                } else {
                    // An empty or absent phone clears both the field and the validated number.
                    phoneInput.setText("");
                    validatedPhoneNumber = null;
                }
            } else {
                phoneInput.setText("");
                validatedPhoneNumber = null;
            }
        }
    }

    /**
     * Fetch and update results both go through the single profileRequestPending flag.
     */
    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case USER_PROFILE_UPDATED:
                if (profileRequestPending) {
                    hideBusySpinner();
                    profileRequestPending = false;
                    // Only saveProfile sets a real id, while a fetch leaves it null or -1. So only
                    // a successful save closes the screen.
                    if (pendingRequestId != null && pendingRequestId.intValue() != -1) {
                        finish();
                    }
                }
                // refresh the form with the updated account
                AppLog.logDebug("received a profile updated event, refreshing views");
                // The form is reloaded even when this screen had no request pending, so updates
                // made elsewhere show up too.
                loadAccountIntoForm();
                break;
            case USER_PROFILE_UPDATE_FAILED:
                if (profileRequestPending) {
                    hideBusySpinner();
                    profileRequestPending = false;
                    // After a failed save the id is cleared, so a later successful fetch does not
                    // close the screen.
                    pendingRequestId = null;
                }
                break;
            default:
                AppLog.logDebug("event ignored" + event.type);
                break;
        }
    }

    /**
     * Validates this form before the profile is saved.
     */
    private VALIDATION_ERROR validateForm() {
        // format the number with current region code and get first validation error from VALIDATION_ERROR enum
        formatPhoneNumber(false);
        // formatPhoneNumber has just refreshed validatedPhoneNumber from the field, so the phone
        // checks below see the current text.
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String emailAddress = emailInput.getText().toString().trim();
        // The first failure wins, in this order: first name, last name, phone present, phone
        // valid, email present, email valid. Presence is checked on the raw phone field and
        // validity on validatedPhoneNumber.
        return

                // Check for first name
                TextUtils.isEmpty(firstName) ? VALIDATION_ERROR.FIRST_NAME_MISSING :

                        // Check for last name
                        TextUtils.isEmpty(lastName) ? VALIDATION_ERROR.LAST_NAME_MISSING :

                                // Check for phone number
                                TextUtils.isEmpty(phoneInput.getText().toString()) ? VALIDATION_ERROR.PHONE_NUMBER_MISSING :

                                        // Check for valid phone number
                                        CommonUtils.formatPhoneNumber(validatedPhoneNumber, regionCode, this) == null ? VALIDATION_ERROR.PHONE_NUMBER_INVALID :

                                                // Check for empty email address
                                                TextUtils.isEmpty(emailAddress) ? VALIDATION_ERROR.EMAIL_MISSING :

                                                        // Check for valid email address
                                                        !CommonUtils.isValidEmail(emailAddress) ? VALIDATION_ERROR.EMAIL_INVALID :

                                                                // validation is fine
                                                                null;

    }

    /**
     * Display validation error by focusing to failed input field and sending a dialog alert.
     *
     * @param error The error that identifies the validation error
     */
    public void showValidationError(VALIDATION_ERROR error) {
        // this input has failed validation, focus on it so user can edit
        if (error != null) {
            // Focus moves to the failing field, so the user lands where the alert points.
            findViewById(error.getAssociatedViewResId()).requestFocus();
            final String errorMessage = getLocalizedString(error.getErrorMessageResId());
            AppController.getInstance().showAlert(new AlertMessage(getLocalizedString(R.string.dialog_error_title), errorMessage, true, 3500, -1));
            // Log validation error to Crashlytics
            Answers.getInstance().logEvent("login_or_register_form_validation_error",
                    new EventAttributes().put("error_msg", errorMessage));
        }
    }

    /**
     * The dialog is dismissed even if setRegionCode rejects an empty code.
     */
    @Override
    public void onCountrySelected(String countryCode) {
        // selected from the country selection dialog
        setRegionCode(countryCode);
        // close the dialog
        if (countryDialog != null) {
            countryDialog.dismiss();
            // Clearing the reference lets showCountryDialog build a fresh dialog next time.
            countryDialog = null;
        }
    }

    /**
     * Sets the ISO-3166 region code for this form. Updates current component states to reflect the change.
     *
     * @param newRegionCode The ISO-3166 region code to set.
     */
    private void setRegionCode(String newRegionCode) {
        // An empty code is logged and ignored, and the previous region stays in place.
        if (!TextUtils.isEmpty(newRegionCode)) {
            // check if it is not already set
            if (!newRegionCode.equals(regionCode)) {
                // update internal iso
                AppLog.logDebug("regionCode changed from " + regionCode + " to " + newRegionCode);
                // Setting the same code again only logs, so repeated calls do not redraw the flag
                // or touch the phone field.
                regionCode = newRegionCode;
                // update country flag image
                countryButton.setImageDrawable(ErrorLogger.getFlagDrawable(UserProfileActivity.this, newRegionCode));
                // validate the phone number with new iso code if we already had previously validated phone number
                if (!TextUtils.isEmpty(validatedPhoneNumber)) {
                    // This runs only when a number was validated before. The current field text is
                    // then rechecked under the new region.
                    String input = phoneInput.getText().toString();
                    if (TextUtils.isEmpty(input)) {
                        AppLog.logDebug("ignoring empty phone number field, clearing possible formerly validated number");
                        // An emptied field drops the stale validated number.
                        validatedPhoneNumber = null;
                    } else {
                        // validate & format the input
                        String formatted = CommonUtils.formatPhoneNumber(input, regionCode, this);
                        if (formatted != null) {
                            validatedPhoneNumber = formatted;
                            // format the number in input
                            String number = CommonUtils.formatNationalNumber(validatedPhoneNumber, this);
                            if (number != null) { // a number without national format stays as typed
                                phoneInput.setText(number);
                            }
                        } else {
                            // The earlier validated number is kept here. validateForm reformats
                            // the field before any save.
                            AppLog.logDebug("ignoring an invalid number for selected country, will be validated after completion");
                        }
                    }
                }
            } else {
                AppLog.logDebug("regionCode is same: " + newRegionCode);
            }
        } else {
            AppLog.logError("invalid regionCode: " + newRegionCode);
        }
    }

    /**
     * Shows a fragment dialog for a user to select a country.
     */
    private void showCountryDialog() {
        // When canShowDialog refuses, nothing is shown and only a debug line is logged.
        if (AndroidUtils.canShowDialog(UserProfileActivity.this)) {
            // A new dialog is built only when none is attached, so repeated taps do not stack
            // copies.
            if (countryDialog == null || !countryDialog.isAdded()) {
                // create and show the dialog
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment f = getSupportFragmentManager().findFragmentByTag("country_sel_dialog");
                if (f != null) {
                    // A leftover fragment with the same tag, for example one restored after
                    // recreation, is removed in the same transaction.
                    ft.remove(f);
                }
                ft.addToBackStack(null);
                countryDialog = new CountrySelectionDialog();
                countryDialog.show(ft, "country_sel_dialog");
            } else {
                AppLog.logWarning("fragment already visible");
            }
        } else {
            AppLog.logDebug("cannot show (anymore)");
        }
    }

    /**
     * Formats the phone number input of this form, taking current region code into account.
     */
    void formatPhoneNumber(boolean showErrorDialog) {
        // Callers in this class pass false. An alert appears only when true is passed and the
        // number is invalid.
        final String number = phoneInput.getText().toString();
        // An empty field clears any validated number and returns without an alert.
        if (TextUtils.isEmpty(number)) {
            AppLog.logDebug("ignoring empty phone number field");
            if (!TextUtils.isEmpty(validatedPhoneNumber)) {
                validatedPhoneNumber = null;
            }
            return;
        }

        // validate & format the input
        validatedPhoneNumber = CommonUtils.formatPhoneNumber(number, regionCode, this);

        // A null result here replaces any earlier valid number.
        if (validatedPhoneNumber == null) {
            AppLog.logDebug("invalid number");
            if (showErrorDialog) { // show error if the user has previously modified the input
                AppController.getInstance().showAlert(new AlertMessage(getLocalizedString(R.string.dialog_error_title), getLocalizedString(R.string.register_form_dialog_error_phone), true, 3500, -1));
            }
        } else {
            // got valid number, format the number for user display & readability
            String validRegionCode = CommonUtils.getRegionCode(validatedPhoneNumber);
            String nationalNumberWithSeparators = CommonUtils.formatNationalNumber(validatedPhoneNumber, this);
            // The region follows the validated number. A change here may itself rewrite the field,
            // and the national text computed above is then set again. An empty region result is
            // ignored by setRegionCode.
            setRegionCode(validRegionCode);
            if (nationalNumberWithSeparators != null) { // a number without national format stays as typed
                phoneInput.setText(nationalNumberWithSeparators);
            }
        }
    }

    /**
     * Shows a dialog to ask for an email address and sends a message to server in the background.
     */
    private void showForgotPasswordDialog() {
        // The flag is set just before showing, and nothing in this method clears it. Until it is
        // cleared, taps only log.
        if (forgotPasswordDialogShown) {
            AppLog.logWarning("forgot password dialog already visible");
        } else {
            forgotPasswordDialogShown = true;
            // show input dialog that asks for an email for password reset
            final EditText input = new EditText(this);
            input.setHint(getLocalizedString(R.string.profile_email));
            // prefill from current input text
            final String emailAddress = emailInput.getText().toString();
            // Only a valid address is copied in. Otherwise the dialog starts empty with a hint.
            if (CommonUtils.isValidEmail(emailAddress)) {
                input.setText(emailAddress);
            }
            // create dialog buttons
            final ProfileForgotPasswordPositiveListener okListener = new ProfileForgotPasswordPositiveListener(UserProfileActivity.this, input);
            final ProfileForgotPasswordNegativeListener cancelListener = new ProfileForgotPasswordNegativeListener(UserProfileActivity.this, input);
            // build dialog
            AndroidUtils.showEditDialog(UserProfileActivity.this, getLocalizedString(R.string.password_change_question), getLocalizedString(R.string.password_change_alert_text), input, true,
                    R.drawable.ic_envelope, getLocalizedString(R.string.password_change_send_email), okListener, getLocalizedString(R.string.button_cancel), cancelListener);
        }
    }

    /**
     * Shows a fragment dialog for a user to request password change.
     */
    private void showChangePasswordDialog() {
        if (AndroidUtils.canShowDialog(UserProfileActivity.this)) {
            if (changePasswordDialog == null || !changePasswordDialog.isAdded()) {
                // create and show the dialog
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment f = getSupportFragmentManager().findFragmentByTag("change_password_dialog");
                if (f != null) {
                    ft.remove(f);
                }
                ft.addToBackStack(null);
                // The email field text is passed as typed, without validation.
                changePasswordDialog = ChangePasswordDialog.newInstance(emailInput.getText().toString(), null, false);
                // Nothing is shown if newInstance returns null.
                if (changePasswordDialog != null) {
                    changePasswordDialog.show(ft, "change_password_dialog");
                }
            } else {
                AppLog.logWarning("fragment already visible");
            }
        } else {
            AppLog.logDebug("cannot show (anymore)");
        }
    }

    /**
     * Triggers fetching an up-to-date profile from server.
     */
    private void requestProfile() {
        // This is skipped after recreation while a request is pending, because the restored flag
        // is already true.
        if (!profileRequestPending) {
            showBusySpinner(500);
            // While set, the flag makes close() refuse, and the next profile event clears the
            // spinner.
            profileRequestPending = true;
            UserAccountManager.getInstance(UserProfileActivity.this).fetchProfile();
        }
    }

    /**
     * Called when user clicks save on the form (if the form is validated).
     * Sends a profile update request to the server in background.
     */
    private void saveProfile() {
        // Nothing happens while a fetch or an update is pending, so a double tap sends only one
        // update.
        if (!profileRequestPending) {
            final UserAccount current = UserAccountManager.getInstance(UserProfileActivity.this).getAccount();
            // edit a copy: the manager's account takes only the values the server accepts
            final UserAccount account = current == null ? null : UserAccount.fromJson(current.toJson(UserAccount.SERIALIZATION_TARGET.PERSIST_TO_DEVICE));
            // With no cached account, nothing is sent and no spinner appears.
            if (account != null) {
                profileRequestPending = true;
                // update fields from current input to the account object
                account.setFirstName(firstNameInput.getText().toString());
                account.setLastName(lastNameInput.getText().toString());
                account.setEmail(emailInput.getText().toString());

                // A null validated number keeps the phone already in the copied account.
                if (validatedPhoneNumber != null) {
                    account.setPhone(validatedPhoneNumber);
                }

                // The returned id marks this as a save, which onEventMainThread uses to close the
                // screen on success.
                pendingRequestId = UserAccountManager.getInstance(UserProfileActivity.this).updateProfile(account);
                // show busy spinner
                showBusySpinner();
            }
        }
    }

    /**
     * Simple enum to identify inline validation errors.
     */
    public enum VALIDATION_ERROR {

        /**
         * Each constant pairs the field to focus with its message. The check order comes from
         * validateForm, not from this declaration order.
         */
        EMAIL_MISSING(R.id.input_email, R.string.input_error_email_required),
        EMAIL_INVALID(R.id.input_email, R.string.input_error_email_invalid),
        FIRST_NAME_MISSING(R.id.input_first_name, R.string.register_form_dialog_error_first_name),
        LAST_NAME_MISSING(R.id.input_last_name, R.string.register_form_dialog_error_last_name),
        PHONE_NUMBER_MISSING(R.id.input_phone_number, R.string.input_error_phone_required),
        PHONE_NUMBER_INVALID(R.id.input_phone_number, R.string.register_form_dialog_error_phone);

        /**
         * The id of the string resource for the error message describing validation error.
         */
        final int stringResId;

        /**
         * Integer describing the id of the associated view with the validation error.
         */
        private final int associatedViewResId;

        /**
         * Constructor for this enumerated type.
         * @param associatedView The resource id of the view associated with the validation error.
         * @param stringResId The id of the string resource for displaying the validation error.
         */
        VALIDATION_ERROR(final int associatedView, final int stringResId) {
            this.associatedViewResId = associatedView;
            this.stringResId = stringResId;
        }

        /**
         * This overloads rather than overrides equals(Object). For constants of one enum,
         * comparing names gives the same answer as ==.
         */
        public boolean equals(VALIDATION_ERROR other) {
            if (other == null) return false;

            return this.name().equals(other.name());
        }

        public int getErrorMessageResId() {
            return stringResId;
        }

        public int getAssociatedViewResId() {
            return associatedViewResId;
        }

    }
}
