/*
 * Tests signing up, signing in, signing out and starting again signed in, through LoginActivity
 * and UserAccountManager against StandInServer. Screen tests build LoginActivity, wait with settle
 * until the splash and its animation are over, fill in fields and press buttons. They then read
 * alerts from AppController's queue or check which activity was started. Other tests call
 * UserAccountManager and AccountRequests directly to check the manager's states, token refresh and
 * the calls it refuses. restart nulls the manager's singleton, so the next getInstance loads it
 * again from storage, as after a new start of the app.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.manager.UserAccountManager.STATE;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CardCallback;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;

import java.lang.reflect.Method;

import nl.bizdrive.android.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginJobTest extends AppTestSupport {
    private static final String EMAIL = "anna@example.com";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void createAnAccountInTheForm() {
        // Leaves an account with this email on the server and the app signed out, so the form
        // below meets a taken address.
        signUp("taken@example.com").logout(true);
        LoginActivity login = launch();
        click(login, R.id.button_login_show_create_account);
        settle(login);
        click(login, R.id.button_login_country);
        // The country list is a dialog fragment tagged "country_sel_dialog"; the test waits until
        // it exists before reading its list.
        waitFor("countries", () -> login.getSupportFragmentManager().findFragmentByTag("country_sel_dialog") != null);
        ListView list = (ListView) login.getSupportFragmentManager().findFragmentByTag("country_sel_dialog").getView()
                .findViewById(R.id.list_country_selection);
        for (int i = 0; i < list.getCount(); i++) {
            // The rows are scanned for the one whose item is "NL", and that row is clicked.
            if ("NL".equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        type(login, R.id.input_login_first_name, "Anna");
        type(login, R.id.input_login_last_name, "de Vries");
        type(login, R.id.input_login_new_email, "taken@example.com");
        EditText phone = type(login, R.id.input_login_phone_number, "0612345678");
        phone.requestFocus();
        // Moving focus away from the phone field is what makes it show the number formatted.
        login.findViewById(R.id.input_login_new_password).requestFocus();
        assertEquals("06 12345678", phone.getText().toString());

        click(login, R.id.button_login_create_account);
        // A missing password is refused on the device, so the alert is already queued and
        // lastAlert needs no wait.
        assertEquals(login.getString(R.string.login_error_password_required), lastAlert());
        assertEquals(STATE.LOGGED_OUT, UserAccountManager.getInstance(app).getState());
        type(login, R.id.input_login_new_password, PASSWORD);
        click(login, R.id.button_login_create_account);
        // The server refuses the taken address, and the form stays open for correction.
        assertEquals("An account with this email address already exists", awaitAlert());
        assertEquals(LoginActivity.STATE.CREATE_ACCOUNT, login.state);

        type(login, R.id.input_login_new_email, EMAIL);
        click(login, R.id.button_login_create_account);
        awaitMain(login);
        UserAccount account = UserAccountManager.getInstance(app).getAccount();
        // The local number entered with country NL is stored in international form.
        assertEquals("+31612345678", account.getPhone());
        assertTrue(account.hasId());
    }

    @Test
    public void signInWithEmailAndPassword() {
        signUp(EMAIL).logout(true);
        LoginActivity login = launch();
        type(login, R.id.input_login_email, EMAIL);
        type(login, R.id.input_login_password, "wrong-pw");
        click(login, R.id.button_login_sign_in);
        assertEquals("Wrong email or password", awaitAlert());
        // After a wrong password the form stays on LOGIN_FORM.
        assertEquals(LoginActivity.STATE.LOGIN_FORM, login.state);

        type(login, R.id.input_login_password, PASSWORD);
        click(login, R.id.button_login_sign_in);
        awaitMain(login);
        String token = UserAccountManager.getInstance(app).getAccount().getAccessToken();
        String stored = app.getSharedPreferences("k", 0).getAll().toString();
        // The account must survive a restart, yet neither the email nor the access token may
        // appear as plain text in the "k" preferences.
        assertFalse(stored, stored.contains(EMAIL) || stored.contains(token)); // reloaded in startAgainSignedIn
    }

    @Test
    public void startAgainSignedIn() throws Exception {
        UserAccountManager manager = signUp(EMAIL);
        restart();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a remembered LOGGED_IN account, LoginActivity goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // remembered but not signed in (as when the app stopped after leaving LOGGED_IN): the dotted password
        Method changeState = UserAccountManager.class.getDeclaredMethod("changeState", STATE.class);
        changeState.setAccessible(true);
        changeState.invoke(UserAccountManager.getInstance(app), STATE.HAS_ACCESS_TOKEN);
        // The old refresh token is kept to check that signing in replaces it.
        String refresh = manager.getAccount().getRefreshToken();
        restart();
        login = launch();
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.input_login_email)).getText().toString());
        // The password field shows PASSWORD_PLACEHOLDER instead of a password; pressing sign-in
        // then uses the remembered account.
        assertEquals(LoginActivity.PASSWORD_PLACEHOLDER,
                ((EditText) login.findViewById(R.id.input_login_password)).getText().toString());
        click(login, R.id.button_login_sign_in);
        awaitMain(login);
        assertNotEquals(refresh, UserAccountManager.getInstance(app).getAccount().getRefreshToken());
    }

    @Test
    public void expiredAccessTokenIsRefreshedElseTheUserIsSignedOut() {
        UserAccountManager manager = signUp(EMAIL);
        String token = manager.getAccount().getAccessToken();
        // After the server expires the token, the profile request must succeed with a newly issued
        // access token.
        server.expireAccessTokens(EMAIL);
        assertFalse(profile(null).isError());
        assertNotEquals(token, manager.getAccount().getAccessToken());

        // the refresh token is used up elsewhere: the refresh fails and the user is signed out
        Answer used = new Answer();
        // Refreshing directly with the manager's refresh token uses it up without the manager
        // knowing.
        AccountRequests.refreshTokens(manager.getAccount().getRefreshToken(), used);
        waitFor("refreshed elsewhere", () -> used.event != null && !used.event.isError());
        server.expireAccessTokens(EMAIL);
        // The refresh with the used-up token fails, the profile request ends in 401, and the
        // manager signs out.
        assertEquals(401, profile(null).statusCode);
        assertEquals(STATE.LOGGED_OUT, manager.getState());
    }

    @Test
    public void forgotPassword() {
        signUp(EMAIL).logout(true);
        LoginActivity login = launch();
        type(login, R.id.input_login_email, EMAIL);
        // Each case pairs an input with its expected alert; the last address is refused on the
        // device with the invalid-email message.
        String[][] cases = {{EMAIL, login.getString(R.string.password_change_email_sent)},
                {"nobody@example.com", "No account with this email address"},
                {"nobody@example", login.getString(R.string.input_error_email_invalid)}};
        for (String[] c : cases) {
            click(login, R.id.button_login_forgot_password);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText input = (EditText) shadowOf(dialog).getView();
            // The dialog is prefilled with the form's email each time, whatever the previous case
            // typed into it.
            assertEquals(EMAIL, input.getText().toString()); // prefilled from the form
            input.setText(c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(c[0], c[1], awaitAlert());
        }
    }

    @Test
    public void withoutGoogleAccountTheSplashOffersToAddOne() throws Exception {
        // No account of any type is left on the device.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        field(DeviceManager.class, "instance").set(null, null); // the app starts on this device
        // Positive opens the add-account settings, neutral starts nothing and stays, negative
        // finishes the splash. addAccountDialogShown is cleared by positive and neutral and kept
        // by negative.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE}) {
            LoginActivity login = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(login.getString(R.string.login_google_account_message), shadowOf(dialog).getMessage());
            assertTrue(login.addAccountDialogShown);
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? Settings.ACTION_ADD_ACCOUNT : null,
                    next == null ? null : next.getAction());
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, login.isFinishing());
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, login.addAccountDialogShown);
        }
    }

    @Test
    public void signOutFromTheMenu() {
        UserAccountManager manager = signUp(EMAIL);
        UserAccount account = manager.getAccount();
        // A card is created through CardManager and waited for, so sign-out has stored data to
        // remove.
        CardManager cards = CardManager.getInstance(app, account.getId());
        cards.createCard(FleetManager.getInstance(app).getCompanyConfig(), account,
                new CardCallback("Anna de Vries", "4242424242424242", "123", "12", "2030"));
        waitFor("card stored", () -> cards.getCards(account.getId()).size() == 1);
        Booking draft = BookingCache.getInstance(app).getDraftBooking();
        // A note on the saved draft is used to check that sign-out clears the draft too.
        draft.setNotes("gate 3");
        BookingCache.getInstance(app).saveBooking(draft);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_menu_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(STATE.LOGGED_OUT, manager.getState());
        // The server's refusal of the old token is polled, because it can arrive after the local
        // sign-out.
        waitFor("old token refused", () -> profile(account).statusCode == 401);
        // Sign-out removes the stored cards and the draft's note.
        assertTrue(cards.getCards(account.getId()).isEmpty());
        assertNull(BookingCache.getInstance(app).getDraftBooking().getNotes());
    }

    @Test
    public void accountManagerRejectsASecondLoginAndALoginWhileRegistering() {
        UserAccountManager manager = UserAccountManager.getInstance(app);
        // With an empty password and no remembered account, the state stays LOGGED_OUT.
        manager.login(EMAIL, ""); // no password and no remembered account: nothing is sent
        assertEquals(STATE.LOGGED_OUT, manager.getState());
        manager.createAccount("Anna", "de Vries", EMAIL, "+31612345678", PASSWORD);
        assertEquals(STATE.REGISTRATION_REQUEST_SENT, manager.getState());
        // While a registration is in progress, login throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> manager.login(EMAIL, PASSWORD));
        waitFor("registered", () -> manager.getState() == STATE.LOGGED_IN);

        manager.logout(true);
        manager.login(EMAIL, PASSWORD);
        assertEquals(STATE.LOGGING_IN, manager.getState());
        assertThrows(IllegalStateException.class, () -> manager.login(EMAIL, PASSWORD));
        // While LOGGING_IN, both a second login and createAccount throw.
        assertThrows(IllegalStateException.class, () -> manager.createAccount("A", "B", EMAIL, "+31612345678", PASSWORD));
        waitFor("signed in", () -> manager.getState() == STATE.LOGGED_IN);
    }

    // ---- helpers

    /** Builds the launcher and waits until its login form is ready for input. */
    private static LoginActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle(login);
        return login;
    }

    private static void settle(LoginActivity login) {
        // "animating" is private, so it is read by reflection and unboxed; the form is ready only
        // once the splash is left and no animation runs.
        waitFor("form ready", () -> login.state != LoginActivity.STATE.SPLASH_SCREEN
                && !(Boolean) field(LoginActivity.class, "animating").get(login));
    }

    /** Simulates a new start of the app: UserAccountManager reloads from the encrypted prefs. */
    private static void restart() throws Exception {
        // The next UserAccountManager.getInstance builds the manager again from storage.
        field(UserAccountManager.class, "instance").set(null, null);
    }

    private static void awaitMain(LoginActivity login) {
        // peek leaves the intent in place so the next line can take it.
        waitFor("MainActivity started", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(STATE.LOGGED_IN, UserAccountManager.getInstance(login).getState());
    }

    private static void click(LoginActivity login, int id) {
        login.findViewById(id).performClick();
    }

    private static EditText type(LoginActivity login, int id, String text) {
        EditText field = (EditText) login.findViewById(id);
        field.setText(text);
        return field;
    }

    /** @return the text of the latest alert (null if none), emptying the alert queue */
    private static String lastAlert() {
        AppController app = AppController.getInstance();
        String text = null;
        // Unlike takeAlert, this reads and clears every queued alert and keeps the text of the
        // last one.
        for (AlertMessage m; (m = app.getNotificationMessage()) != null; app.clearNotificationMessage()) {
            text = m.getMessage();
        }
        return text;
    }

    private static String awaitAlert() {
        waitFor("alert", () -> AppController.getInstance().hasNotificationMessage());
        return lastAlert();
    }

    /**
     * Keeps the answer a request delivers; callers poll until event is set.
     */
    private static final class Answer extends ApiCallback {
        RequestResultEvent event;

        @Override
        protected void onResponse(RequestResultEvent result) {
            event = result;
        }
    }

    /** @return the answer of the profile fetch with the account's token (the signed-in user's for null) */
    private static RequestResultEvent profile(UserAccount account) {
        Answer answer = new Answer();
        // The null first argument is passed as is; a null account makes the request use the
        // signed-in user's token.
        AccountRequests.requestProfile(null, account, answer);
        waitFor("profile", () -> answer.event != null);
        return answer.event;
    }
}
