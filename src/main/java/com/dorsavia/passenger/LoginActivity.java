/*
 * Runs the launcher as a state machine: initViews either jumps to MainActivity or starts the
 * splash fade-in, and the splash listener, run again by checkSplashDone on INIT_DONE and onResume,
 * moves on to the login form. onAction passes user actions only outside the splash, the fade-out
 * and a running form transition, switching between the login and create-account forms. A login
 * runs on its own thread, an account creation through UserAccountManager; the LOGIN event then
 * fades the content out and opens MainActivity. Validation problems are queued as alerts with
 * AppController.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorsavia.passenger.dialog.CountrySelectionDialog;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.util.ErrorLogger;

import nl.bizdrive.android.passenger.R;

import brimedor.AndroidUtils;
import brimedor.AppLog;
import brimedor.CommonUtils;

/**
 * The launcher: a splash screen while the app initialises, then the login form (or the create-account form), or straight
 * on to {@link MainActivity} for a user who is already logged in.
 */
public class LoginActivity extends PassengerBaseActivity implements CountrySelectionListener {

    /** Stands in the password field for the remembered password of the previous user (a re-login with the stored tokens). */
    static final String PASSWORD_PLACEHOLDER = "........";

    /**
     * In milliseconds, as Animation.setDuration takes them; logo and title both fade in over 1200
     * ms, so they end together.
     */
    private static final long SPLASH_DURATION = 1200;
    /**
     * Form fades last 400 ms; the logo pulse uses half of that each way, growing to 110% in 200 ms
     * and shrinking back in 200 ms.
     */
    private static final long FADE_DURATION = 400;

    /**
     * Once FADING_OUT is set, fadeOutToMain does nothing more and onAction ignores every action.
     */
    public enum STATE { SPLASH_SCREEN, LOGIN_FORM, CREATE_ACCOUNT, FADING_OUT }

    public enum ACTION { SHOW_LOGIN_FORM, SHOW_CREATE_ACCOUNT, LOGIN, CREATE_ACCOUNT, FORGOT_PASSWORD }

    // UI state
    STATE state = STATE.SPLASH_SCREEN;
    /**
     * Set when the splash fade-in starts and cleared by onGoogleServicesUnavailable.
     */
    boolean splashAnimationRunning = false;
    /**
     * Set when the add-account dialog was shown, so a later call does not show it again while it
     * stays set.
     */
    boolean addAccountDialogShown = false;
    /**
     * While this is true, showForgotPasswordDialog refuses to open a second dialog.
     */
    boolean forgotPasswordDialogShown = false;
    /**
     * True from the start of a form transition until onAnimationsFinished; onAction drops actions
     * meanwhile.
     */
    private boolean animating = false;

    // views used by the listeners
    View splashLogo;
    View splashTitle;
    View loginForm;
    View fadingView;
    View createAccountButton;

    private View createAccountForm;
    private EditText emailInput, passwordInput;
    private EditText firstNameInput, lastNameInput, newEmailInput, phoneInput, newPasswordInput;
    private ImageButton countryButton;

    private UserAccountManager accountManager;
    private Animation splashAnimation;
    /**
     * Kept so that login() starts no second login while this thread is alive.
     */
    private Thread loginThread;
    /**
     * Kept to dismiss it on a selection and to avoid showing it twice.
     */
    private DialogFragment countryDialog;

    // ISO-3166 region the phone number is read in (the device's, or picked with the country button)
    private String regionCode;
    // the create-account form's phone number in E164 format, null while empty or invalid
    private String validatedPhoneNumber;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getKeyboardRootId() {
        return R.id.root_layout_login_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        accountManager = UserAccountManager.getInstance(this);
        // Both conditions are needed: a logged-in user whose app is still initialising gets the
        // splash like anyone else.
        if (accountManager.getState() == UserAccountManager.STATE.LOGGED_IN && AppController.getInstance().isInitialized()) {
            // a logged-in user goes straight on to the main screen
            state = STATE.FADING_OUT;
            // FADING_OUT is set first so onResume and the event handler leave this finishing
            // activity alone; the views below are never looked up on this path.
            onFadeOutFinished();
            return;
        }

        fadingView = findViewById(R.id.container_login_content);
        splashLogo = findViewById(R.id.image_login_splash_logo);
        splashTitle = findViewById(R.id.text_login_splash_title);
        loginForm = findViewById(R.id.container_login_form);
        createAccountForm = findViewById(R.id.container_login_create_account);

        emailInput = (EditText) findViewById(R.id.input_login_email);
        passwordInput = (EditText) findViewById(R.id.input_login_password);
        passwordInput.setOnEditorActionListener(new LoginEditorActionListener(this));
        firstNameInput = (EditText) findViewById(R.id.input_login_first_name);
        lastNameInput = (EditText) findViewById(R.id.input_login_last_name);
        newEmailInput = (EditText) findViewById(R.id.input_login_new_email);
        phoneInput = (EditText) findViewById(R.id.input_login_phone_number);
        phoneInput.setOnFocusChangeListener(new PhoneFocusChangeListener(this));
        newPasswordInput = (EditText) findViewById(R.id.input_login_new_password);
        newPasswordInput.setOnEditorActionListener(new CreateAccountEditorActionListener(this));
        countryButton = (ImageButton) findViewById(R.id.button_login_country);
        // The activity itself is the click listener; onClick dispatches on the view id.
        countryButton.setOnClickListener(this);
        createAccountButton = findViewById(R.id.button_login_create_account);
        createAccountButton.setOnClickListener(this);
        findViewById(R.id.button_login_sign_in).setOnClickListener(this);
        findViewById(R.id.button_login_forgot_password).setOnClickListener(this);
        findViewById(R.id.button_login_show_create_account).setOnClickListener(this);
        findViewById(R.id.button_login_back_to_sign_in).setOnClickListener(this);
        // Must come after countryButton is found, since setRegionCode sets the button's flag; no
        // number is held yet, so nothing is reformatted.
        setRegionCode(AndroidUtils.getRegionCode(this)); // the device's country

        // splash: logo and title fade in, then the splash listener checks the initialisation and Google services
        splashAnimationRunning = true;
        fade(splashTitle, 0f, 1f, SPLASH_DURATION, null);
        // Only the logo's fade carries the listener and is kept, so checkSplashDone can test
        // whether the splash has ended.
        splashAnimation = fade(splashLogo, 0f, 1f, SPLASH_DURATION, new LoginSplashAnimationListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (state == STATE.SPLASH_SCREEN) {
            checkSplashDone(); // the initialisation may have finished while this activity was paused
        } else if (state != STATE.FADING_OUT && accountManager.getState() == UserAccountManager.STATE.LOGGED_IN) {
            hideBusySpinner(); // logged in while paused
            fadeOutToMain();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the create-account form returns to the login form; while a transition runs,
        // onAction swallows it, so the activity does not close then.
        if (state == STATE.CREATE_ACCOUNT) {
            onAction(ACTION.SHOW_LOGIN_FORM, null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_login_sign_in:
                onAction(ACTION.LOGIN, null);
                break;
            case R.id.button_login_forgot_password:
                // The trimmed email goes along to prefill the forgot-password dialog.
                onAction(ACTION.FORGOT_PASSWORD, emailInput.getText().toString().trim());
                break;
            case R.id.button_login_show_create_account:
                onAction(ACTION.SHOW_CREATE_ACCOUNT, null);
                break;
            case R.id.button_login_create_account:
                onAction(ACTION.CREATE_ACCOUNT, null);
                break;
            case R.id.button_login_back_to_sign_in:
                onAction(ACTION.SHOW_LOGIN_FORM, null);
                break;
            case R.id.button_login_country:
                showCountryDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        super.onEventMainThread(event);
        switch (event.type) {
            case INIT_DONE:
                // INIT_DONE may come after the splash fade-in ended; checkSplashDone then finishes
                // the splash.
                checkSplashDone();
                break;
            case LOGIN:
                hideBusySpinner();
                // During the splash nothing happens here; showLoginForm later finds the user
                // logged in and fades out instead.
                if (state != STATE.SPLASH_SCREEN) {
                    fadeOutToMain();
                }
                break;
            case LOGOUT:
                hideBusySpinner();
                break;
            default:
                break;
        }
    }

    /** A user action: ignored during the splash screen, a form transition or the fade-out, handled otherwise. */
    void onAction(ACTION action, String data) {
        if (animating || state == STATE.SPLASH_SCREEN || state == STATE.FADING_OUT) {
            AppLog.logDebug("ignoring action " + action + " in state " + state);
        } else {
            handleAction(action, data);
        }
    }

    /** Carries out an action; data is the email to prefill for FORGOT_PASSWORD, unused otherwise. */
    void handleAction(ACTION action, String data) {
        AppLog.logDebug("action " + action + " in state " + state);
        switch (action) {
            case SHOW_LOGIN_FORM:
                showLoginForm();
                break;
            case SHOW_CREATE_ACCOUNT:
                hideCurrentKeyboard();
                // State is set before the fades so that onAnimationsFinished fades in the
                // create-account form.
                state = STATE.CREATE_ACCOUNT;
                animating = true;
                fade(splashLogo, 1f, 0f, FADE_DURATION, null);
                fade(splashTitle, 1f, 0f, FADE_DURATION, null);
                // The three fades share one duration, and only the form's fade carries a listener.
                fade(loginForm, 1f, 0f, FADE_DURATION, new LoginHideViewsListener(this));
                break;
            case LOGIN:
                login();
                break;
            case CREATE_ACCOUNT:
                createAccount();
                break;
            case FORGOT_PASSWORD:
                showForgotPasswordDialog(data);
                break;
        }
    }

    /** Called when a form transition has finished. */
    void onAnimationsFinished() {
        animating = false;
        // The create-account form's own fade-in is not tracked by animating, so actions are
        // accepted during it; on the login form the password gets focus when an email is already
        // filled in.
        if (state == STATE.CREATE_ACCOUNT) {
            fade(createAccountForm, 0f, 1f, FADE_DURATION, null);
            firstNameInput.requestFocus();
        } else if (state == STATE.LOGIN_FORM) {
            (emailInput.length() == 0 ? emailInput : passwordInput).requestFocus();
        }
    }

    /** Called when the fade-out after the login has finished: on to the main screen. */
    void onFadeOutFinished() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the launcher off the back stack, so back on MainActivity does not return
        // here; the transition override follows startActivity and finish.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** The device lacks a Google account (or Play services): offers to add one, and goes on to the login form meanwhile. */
    void onGoogleServicesUnavailable() {
        splashAnimationRunning = false;
        // No offer when the dialog was shown already or the user is logged in.
        if (!addAccountDialogShown && accountManager.getState() != UserAccountManager.STATE.LOGGED_IN) {
            // A non-null return means the dialog is up; its buttons carry the add-account,
            // remind-later and finish listeners.
            addAccountDialogShown = AndroidUtils.showDialog(this, getLocalizedString(R.string.login_google_account_title),
                    getLocalizedString(R.string.login_google_account_message), 0,
                    getLocalizedString(R.string.login_button_add_account), new AddAccountClickListener(this),
                    getLocalizedString(R.string.login_button_remind_later), new RemindLaterClickListener(this),
                    getLocalizedString(R.string.login_button_close), new FinishActivityClickListener(this)) != null;
        }
        if (state == STATE.SPLASH_SCREEN) {
            // handleAction, not onAction: onAction ignores everything while the state is still
            // SPLASH_SCREEN.
            handleAction(ACTION.SHOW_LOGIN_FORM, null);
        }
    }

    public Context getActivityContext() {
        return this;
    }

    /**
     * Formats the phone number input in the current region and keeps the E164 number for the account.
     *
     * @param showErrorDialog whether an invalid number shows an error
     */
    void formatPhoneNumber(boolean showErrorDialog) {
        final String number = phoneInput.getText().toString().trim();
        // An empty input clears the number without an error; an invalid one also leaves it null,
        // which createAccount then rejects.
        validatedPhoneNumber = TextUtils.isEmpty(number) ? null : CommonUtils.formatPhoneNumber(number, regionCode, this);
        if (validatedPhoneNumber != null) {
            final String nationalNumber = CommonUtils.formatNationalNumber(validatedPhoneNumber, this);
            // The region follows the parsed number; setRegionCode may call back here, and it
            // ignores an unchanged region.
            setRegionCode(CommonUtils.getRegionCode(validatedPhoneNumber));
            if (nationalNumber != null) {
                phoneInput.setText(nationalNumber);
            }
        } else if (showErrorDialog && !TextUtils.isEmpty(number)) {
            // Shown only when asked for and the input was not empty.
            alert(R.string.dialog_error_title, R.string.register_form_dialog_error_phone, true);
        }
    }

    @Override
    public void onCountrySelected(String countryCode) {
        setRegionCode(countryCode);
        if (countryDialog != null) {
            // Dismissed and forgotten so the next tap on the country button builds a new dialog.
            countryDialog.dismiss();
            countryDialog = null;
        }
    }

    private void setRegionCode(String newRegionCode) {
        // Empty or unchanged codes are ignored, so an unchanged region neither refreshes the flag
        // nor reformats.
        if (!TextUtils.isEmpty(newRegionCode) && !newRegionCode.equals(regionCode)) {
            AppLog.logDebug("regionCode changed from " + regionCode + " to " + newRegionCode);
            regionCode = newRegionCode;
            countryButton.setImageDrawable(ErrorLogger.getFlagDrawable(this, newRegionCode));
            // Only a number that parsed before is read again in the new region; an invalid entry
            // keeps its text.
            if (validatedPhoneNumber != null) {
                formatPhoneNumber(false); // read the entered number in the new region
            }
        }
    }

    private void showCountryDialog() {
        // Skipped when dialogs can't be shown or the previous country dialog is still added.
        if (AndroidUtils.canShowDialog(this) && (countryDialog == null || !countryDialog.isAdded())) {
            countryDialog = new CountrySelectionDialog();
            countryDialog.show(getSupportFragmentManager(), "country_sel_dialog");
        }
    }

    private void checkSplashDone() {
        // the splash listener's check once more, for an initialisation that finished after the splash animation
        if (state == STATE.SPLASH_SCREEN && splashAnimation != null && splashAnimation.hasEnded()) {
            // A new listener is called with the ended animation; until the animation ends, its own
            // listener covers that moment.
            new LoginSplashAnimationListener(this).onAnimationEnd(splashAnimation);
        }
    }

    private void showLoginForm() {
        // A user already logged in goes to the main screen instead of the form.
        if (accountManager.getState() == UserAccountManager.STATE.LOGGED_IN) {
            fadeOutToMain();
            return;
        }
        hideCurrentKeyboard();
        animating = true;
        // This branch depends on the old state, so state is updated only at the end.
        if (state == STATE.SPLASH_SCREEN) {
            final UserAccount account = accountManager.getAccount();
            if (account != null && account.hasEmail()) {
                emailInput.setText(account.getEmail());
                // Only with HAS_ACCESS_TOKEN is the placeholder put in; login() clears it when the
                // email changes.
                if (accountManager.getState() == UserAccountManager.STATE.HAS_ACCESS_TOKEN) {
                    passwordInput.setText(PASSWORD_PLACEHOLDER);
                }
            }
            // the logo pulses, then the form fades in
            final Animation pulse = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(FADE_DURATION / 2);
            pulse.setRepeatCount(1);
            pulse.setRepeatMode(Animation.REVERSE);
            // The form fade is built without a view, so it is not started here; it goes to the
            // pulse's listener together with its ready listener.
            pulse.setAnimationListener(new LoginFormAnimationListener(this, fade(null, 0f, 1f, FADE_DURATION, new LoginAnimationReadyListener(this))));
            splashLogo.startAnimation(pulse);
        } else {
            // Coming from the create-account form: that form is hidden at once and the login views
            // fade back in.
            createAccountForm.setVisibility(View.GONE);
            fade(splashLogo, 0f, 1f, FADE_DURATION, null);
            fade(splashTitle, 0f, 1f, FADE_DURATION, null);
            fade(loginForm, 0f, 1f, FADE_DURATION, new LoginAnimationReadyListener(this));
        }
        state = STATE.LOGIN_FORM;
    }

    private void login() {
        hideCurrentKeyboard();
        final String email = emailInput.getText().toString().trim();
        final UserAccount account = accountManager.getAccount();
        // Example: the stored account is a@x, the user types b@x and leaves the placeholder; the
        // field is cleared and the password-required check then fails.
        if (PASSWORD_PLACEHOLDER.equals(passwordInput.getText().toString()) && (account == null || !email.equals(account.getEmail()))) {
            passwordInput.setText(""); // the remembered password belongs to another email
        }
        // Checks run left to right and stop at the first failure, which focuses its field and
        // alerts; a login thread that is still alive makes the tap do nothing.
        if (check(!TextUtils.isEmpty(email), emailInput, R.string.input_error_email_required)
                && check(CommonUtils.isValidEmail(email), emailInput, R.string.input_error_email_invalid)
                && check(passwordInput.length() > 0, passwordInput, R.string.login_error_password_required)
                && isAccountIdle() && (loginThread == null || !loginThread.isAlive())) {
            showBusySpinner();
            // The password goes as typed, untrimmed, placeholder included when it was kept.
            loginThread = new Thread(new LoginCredentialsRunnable(this, email, accountManager, passwordInput.getText().toString()), "login");
            loginThread.start();
        }
    }

    private void createAccount() {
        // Re-parses the phone silently so validatedPhoneNumber matches the current text.
        formatPhoneNumber(false);
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String email = newEmailInput.getText().toString().trim();
        final String password = newPasswordInput.getText().toString();
        // Fields are checked in form order; the phone is checked twice, first for being empty,
        // then for being valid.
        if (check(!TextUtils.isEmpty(firstName), firstNameInput, R.string.register_form_dialog_error_first_name)
                && check(!TextUtils.isEmpty(lastName), lastNameInput, R.string.register_form_dialog_error_last_name)
                && check(!TextUtils.isEmpty(email), newEmailInput, R.string.input_error_email_required)
                && check(CommonUtils.isValidEmail(email), newEmailInput, R.string.input_error_email_invalid)
                && check(phoneInput.length() > 0, phoneInput, R.string.input_error_phone_required)
                && check(validatedPhoneNumber != null, phoneInput, R.string.register_form_dialog_error_phone)
                && check(!TextUtils.isEmpty(password), newPasswordInput, R.string.login_error_password_required)
                && isAccountIdle()) {
            hideCurrentKeyboard();
            showBusySpinner();
            // Sends the E164 number, not the text shown in the field.
            accountManager.createAccount(firstName, lastName, email, validatedPhoneNumber, password);
        }
    }

    private void showForgotPasswordDialog(String email) {
        if (forgotPasswordDialogShown) {
            AppLog.logWarning("forgot password dialog already visible");
            return;
        }
        final EditText input = new EditText(this);
        input.setHint(getLocalizedString(R.string.profile_email));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Only a valid email is prefilled; otherwise the field shows its hint.
        if (CommonUtils.isValidEmail(email)) {
            input.setText(email);
        }
        // A non-null result means the dialog is up; the send and cancel listeners both get the
        // input field.
        forgotPasswordDialogShown = AndroidUtils.showEditDialog(this, getLocalizedString(R.string.password_change_question),
                getLocalizedString(R.string.password_change_alert_text), input, true, R.drawable.ic_envelope,
                getLocalizedString(R.string.password_change_send_email), new ForgotPasswordClickListener(this, input),
                getLocalizedString(R.string.button_cancel), new ForgotPasswordCancelClickListener(this, input)) != null;
    }

    private void fadeOutToMain() {
        // Runs once; later LOGIN events or resumes leave a running fade-out alone.
        if (state != STATE.FADING_OUT) {
            state = STATE.FADING_OUT;
            hideCurrentKeyboard();
            // fadingView holds the whole content, so everything fades together.
            fade(fadingView, 1f, 0f, FADE_DURATION, new LoginAnimationEndListener(this));
        }
    }

    /** @return whether the account manager can start a login or an account creation; tells the user to wait otherwise */
    private boolean isAccountIdle() {
        final UserAccountManager.STATE accountState = accountManager.getState();
        // Any other state gets the wait message, not an error, and blocks the action.
        if (accountState == UserAccountManager.STATE.LOGGED_OUT || accountState == UserAccountManager.STATE.HAS_LOGIN_ID
                || accountState == UserAccountManager.STATE.HAS_ACCESS_TOKEN) {
            return true;
        }
        alert(R.string.title_attention, R.string.generic_wait_request_completion, false);
        return false;
    }

    /** @return valid; when not, focuses the field and shows the validation message */
    private boolean check(boolean valid, EditText field, int messageResId) {
        if (!valid) {
            // Focus moves to the failing field before the alert is queued.
            field.requestFocus();
            alert(R.string.dialog_error_title, messageResId, true);
        }
        return valid;
    }

    private void alert(int titleResId, int messageResId, boolean isError) {
        // Local alerts carry -1 where network callbacks pass event.requestId; the other values
        // match theirs.
        AppController.getInstance().showAlert(new AlertMessage(getLocalizedString(titleResId), getLocalizedString(messageResId), isError, 3500, -1));
    }

    /** @return an alpha animation that keeps its end value; for a view, the view is shown and the animation started on it */
    private static Animation fade(View view, float from, float to, long duration, Animation.AnimationListener listener) {
        final Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        // setFillAfter keeps the end alpha, so a faded-out view stays invisible though its
        // visibility remains VISIBLE.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        // A null view yields an unstarted animation for the caller to run later, as showLoginForm
        // does.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
        return animation;
    }
}
