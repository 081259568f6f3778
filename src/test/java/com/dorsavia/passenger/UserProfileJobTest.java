/*
 * Drives the user profile screen end to end under Robolectric. Each test signs up, opens the
 * profile from MainActivity's menu and waits until the busy_spinner fragment is gone. It then
 * edits fields or taps buttons and checks the alert message, the focused field, and what the
 * server and the stored account hold afterwards. Alerts pass through AppController's single
 * notification message, so every check must take and clear that message before the next action can
 * leave a new one. serverProfile and changePassword go through AccountRequests or dialogs and
 * block with waitFor until the asynchronous answer arrives.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;

import java.lang.reflect.Field;

import nl.bizdrive.android.passenger.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user profile and its validation order, opened from MainActivity's menu. */
public class UserProfileJobTest extends AppTestSupport {
    /**
     * Every test signs up with this address. The fetched form, the reset dialog and the rejected
     * save all expect it back unchanged.
     */
    private static final String EMAIL = "anna@example.com";

    /**
     * Goes through the real navigation rather than starting UserProfileActivity directly. Opening
     * the menu and tapping the profile entry records an intent on MainActivity's shadow, and the
     * profile screen is built from that exact intent, so whatever MainActivity puts into it
     * reaches the screen.
     */
    private UserProfileActivity openProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_menu).performClick();
        main.findViewById(R.id.button_menu_profile).performClick();
        // getNextStartedActivity takes the recorded intent. The class-name check fails the test
        // early if the menu entry leads to another screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /**
     * The screen shows busy_spinner while it fetches the profile, and the fetch overwrites the
     * form (see opensWithTheFetchedProfile). Tests that type into fields start from here so their
     * input is not replaced by the late answer.
     */
    private UserProfileActivity loadedProfile() {
        UserProfileActivity activity = openProfile();
        waitFor("profile fetched", () -> activity.getSupportFragmentManager().findFragmentByTag("busy_spinner") == null);
        return activity;
    }

    private static EditText input(UserProfileActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Asserts that an alert is pending and then clears it. Otherwise a later waitFor on
     * hasNotificationMessage would be satisfied at once by this old message.
     */
    private static AlertMessage takeAlertMessage() {
        AlertMessage alert = AppController.getInstance().getNotificationMessage();
        assertNotNull("an alert", alert);
        AppController.getInstance().clearNotificationMessage();
        return alert;
    }

    /** The profile the stand-in holds, fetched with the signed-in user's token. */
    private static JSONObject serverProfile() {
        // The one-element array lets the anonymous callback hand the response back, because an
        // inner class can only capture effectively final locals. waitFor spins until the array is
        // filled.
        final JSONObject[] out = new JSONObject[1];
        AccountRequests.requestProfile(null, null, new ApiCallback() {
            @Override
            protected void onResponse(RequestResultEvent event) {
                out[0] = event.response;
            }
        });
        waitFor("profile from the stand-in", () -> out[0] != null);
        // Only the nested account object is returned, the same shape UserAccount.updatePreferences
        // reads.
        return out[0].optJSONObject("account");
    }

    @Test
    public void opensWithTheFetchedProfile() throws Exception {
        signUp(EMAIL).getAccount().setFirstName("Stale"); // only on the device: the stand-in still holds "Anna"
        // requestQueue is private in AppController, so it is read by reflection. Stopping the
        // Volley queue keeps the profile request from being dispatched until start is called,
        // which lets the test see the screen before the fetch lands.
        Field field = AppController.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        RequestQueue queue = (RequestQueue) field.get(AppController.getInstance());
        queue.stop(); // holds the fetch while the form shows behind the spinner
        UserProfileActivity activity = openProfile();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("busy_spinner"));
        // Before the answer, the form shows the account stored on the device, including the first
        // name changed only locally.
        assertEquals("Stale", input(activity, R.id.input_first_name).getText().toString());
        queue.start();
        // Once the queue runs, the fetched first name replaces the one already in the field. This
        // shows the answer overwrites the form rather than filling only empty inputs.
        waitFor("profile fetched", () -> "Anna".equals(input(activity, R.id.input_first_name).getText().toString()));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("busy_spinner"));
        assertEquals("de Vries", input(activity, R.id.input_last_name).getText().toString());
        assertEquals(EMAIL, input(activity, R.id.input_email).getText().toString());
        assertEquals("06 12345678", input(activity, R.id.input_phone_number).getText().toString());
    }

    @Test
    public void savesTheEditedProfile() throws Exception {
        signUp(EMAIL);
        UserProfileActivity activity = loadedProfile();
        input(activity, R.id.input_first_name).setText("Jan");
        input(activity, R.id.input_last_name).setText("Jansen");
        input(activity, R.id.input_phone_number).setText("0687654321");
        input(activity, R.id.input_email).setText("jan@example.com");
        activity.findViewById(R.id.button_save).performClick();
        // The screen finishes only after a successful save, so waiting on isFinishing waits for
        // the server's answer.
        waitFor("profile saved", activity::isFinishing);

        // The phone was typed as 0687654321 and is held as +31687654321: the leading 0 is dropped
        // and the +31 prefix is added before sending.
        JSONObject held = serverProfile();
        assertEquals("Jan Jansen +31687654321 jan@example.com", held.getString("first_name") + " "
                + held.getString("last_name") + " " + held.getString("phone") + " " + held.getString("email"));
        // The manager is a singleton that keeps the account in memory. Checking that same instance
        // would pass even if nothing were written, so its private instance field is cleared by
        // reflection.
        Field instance = UserAccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a fresh manager reads the persisted account
        UserAccount persisted = UserAccountManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
        assertEquals("Jan Jansen +31687654321 jan@example.com", persisted.getFirstName() + " "
                + persisted.getLastName() + " " + persisted.getPhone() + " " + persisted.getEmail());
    }

    @Test
    public void invalidFieldsShowTheirMessageFocusTheFieldAndSendNothing() throws Exception {
        signUp(EMAIL);
        UserProfileActivity activity = loadedProfile();
        // fields, bad and messages are parallel arrays: step i puts bad[i] into fields[i] and
        // expects messages[i]. Phone and email each appear twice, empty for the required message
        // and malformed for the other. For example, 12 is too short for a phone number and a text
        // ending in @ is not an email. A single space must still be rejected as a first name.
        int[] fields = {R.id.input_first_name, R.id.input_last_name, R.id.input_phone_number, R.id.input_phone_number,
                R.id.input_email, R.id.input_email};
        String[] bad = {" ", "", "", "12", "", "anna@"};
        int[] messages = {R.string.register_form_dialog_error_first_name, R.string.register_form_dialog_error_last_name,
                R.string.input_error_phone_required, R.string.register_form_dialog_error_phone,
                R.string.input_error_email_required, R.string.input_error_email_invalid};
        for (int i = 0; i < fields.length; i++) {
            // All four inputs are reset to valid values first, so only fields[i] fails and a bad
            // value from the previous step cannot leak in.
            input(activity, R.id.input_first_name).setText("Jan");
            input(activity, R.id.input_last_name).setText("Jansen");
            input(activity, R.id.input_phone_number).setText("0687654321");
            input(activity, R.id.input_email).setText("jan@example.com");
            input(activity, fields[i]).setText(bad[i]);
            activity.findViewById(R.id.button_save).performClick();
            waitFor("validated", () -> true);
            assertEquals(activity.getString(messages[i]), takeAlertMessage().getMessage());
            // The failing field also takes focus, so the cursor lands where the message points.
            assertTrue(input(activity, fields[i]).isFocused());
        }
        // several invalid: the first one on the screen (first name, last name, phone, email) comes first
        String[] valid = {"Jan", "Jansen", "0687654321", "", "jan@example.com"};
        // Indices 0, 1, 2 and 4 are the entries that use an empty value; 3 and 5 are the malformed
        // ones. With all four emptied, each save must report the first still-empty field in screen
        // order and focus it. The loop then fills that field from valid[i], so successive saves
        // name first name, last name, phone and then email.
        int[] missing = {0, 1, 2, 4};
        for (int i : missing) {
            input(activity, fields[i]).setText("");
        }
        for (int i : missing) {
            activity.findViewById(R.id.button_save).performClick();
            waitFor("validated", () -> true);
            assertEquals(activity.getString(messages[i]), takeAlertMessage().getMessage());
            assertTrue(input(activity, fields[i]).isFocused());
            input(activity, fields[i]).setText(valid[i]);
        }
        // Every save in this test failed validation, so the screen is still open and the server's
        // first name is the original one: nothing was sent.
        assertFalse(activity.isFinishing());
        assertEquals("Anna", serverProfile().getString("first_name"));
    }

    /**
     * Opens country_sel_dialog and scans every row, keeping the last position whose item equals
     * the region code, or -1 if none matches. More than 200 rows shows that the full region list
     * is offered. A row view built from the adapter is passed to performItemClick and returned, so
     * the caller can check its label and flag drawable.
     */
    private static TextView chooseCountry(UserProfileActivity activity, String region) {
        activity.findViewById(R.id.button_country).performClick();
        waitFor("country dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("country_sel_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("country_sel_dialog");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.list_country_selection);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            position = region.equals(list.getItemAtPosition(i)) ? i : position;
        }
        assertTrue("regions listed", list.getCount() > 200 && position >= 0);
        TextView row = (TextView) list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        waitFor("dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag("country_sel_dialog") == null);
        return row;
    }

    @Test
    public void choosingACountryReformatsThePhoneNumber() {
        signUp(EMAIL);
        UserProfileActivity activity = loadedProfile();
        TextView row = chooseCountry(activity, "BE");
        // The row label ends with the dialing code in parentheses, (+32) for BE. Index 0 of
        // getCompoundDrawables is the left slot, where the flag sits.
        assertTrue(row.getText().toString(), row.getText().toString().endsWith("(+32)"));
        assertNotNull(row.getCompoundDrawables()[0]);
        // +32 6 1234 5678 is possible in Belgium but has no national format: the number stays as typed
        assertEquals("06 12345678", input(activity, R.id.input_phone_number).getText().toString());
        // For FR the same number does have a national format, so the field is rewritten in pairs
        // after the leading 06.
        chooseCountry(activity, "FR");
        assertEquals("06 12 34 56 78", input(activity, R.id.input_phone_number).getText().toString());
    }

    @Test
    public void aRejectedSaveKeepsTheAccount() {
        // A second account with the target email is created first through AccountRequests, so the
        // server refuses the profile change as a duplicate.
        UserAccountManager manager = signUp(EMAIL);
        final boolean[] created = new boolean[1];
        AccountRequests.createAccount(UserAccount.createForRegistration("Bob", "Bos", "taken@example.com", "+31687654321",
                PASSWORD), new ApiCallback() {
            @Override
            protected void onResponse(RequestResultEvent event) {
                created[0] = !event.isError();
            }
        });
        waitFor("other account created", () -> created[0]);
        UserProfileActivity activity = loadedProfile();
        input(activity, R.id.input_email).setText("taken@example.com");
        activity.findViewById(R.id.button_save).performClick();
        // A refused save leaves an alert instead of finishing the screen, so the test waits on the
        // notification message.
        waitFor("save answered", () -> AppController.getInstance().hasNotificationMessage());
        assertEquals("An account with this email address already exists", takeAlertMessage().getMessage());
        assertFalse(activity.isFinishing());
        // The account on the device keeps its original email; the refused change is not written
        // locally.
        assertEquals(EMAIL, manager.getAccount().getEmail());
    }

    @Test
    public void changesThePassword() {
        UserAccountManager manager = signUp(EMAIL);
        UserProfileActivity activity = loadedProfile();
        // A wrong current password returns the server's error text, and the right one returns the
        // app's success string. Logging out and back in with the new password then proves the
        // server stored the change.
        changePassword(activity, "wrong-pw", "new-secret");
        assertEquals("The current password is wrong", takeAlertMessage().getMessage());
        changePassword(activity, PASSWORD, "new-secret");
        assertEquals(activity.getString(R.string.password_change_successful), takeAlertMessage().getMessage());

        manager.logout(true);
        manager.login(EMAIL, "new-secret");
        waitFor("signed in with the new password", () -> manager.getState() == UserAccountManager.STATE.LOGGED_IN);
    }

    /**
     * Fills old, new and confirm in change_password_dialog, with confirm equal to new, taps OK and
     * waits for the alert left by the answer. The caller must take that alert before calling
     * again, or the next wait would end at once on the old message.
     */
    private void changePassword(UserProfileActivity activity, String oldPassword, String newPassword) {
        activity.findViewById(R.id.button_change_password).performClick();
        waitFor("password dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("change_password_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("change_password_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.input_change_password_old)).setText(oldPassword);
        ((EditText) dialog.getDialog().findViewById(R.id.input_change_password_new)).setText(newPassword);
        ((EditText) dialog.getDialog().findViewById(R.id.input_change_password_confirm)).setText(newPassword);
        dialog.getDialog().findViewById(R.id.button_change_password_ok).performClick();
        waitFor("password change answered", () -> AppController.getInstance().hasNotificationMessage());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        signUp(EMAIL);
        UserProfileActivity activity = loadedProfile();
        activity.findViewById(R.id.button_forgot_password).performClick();
        // The forgot-password button shows a plain AlertDialog, not a fragment, so it is found
        // through ShadowAlertDialog. Its custom view is an EditText prefilled with the signed-in
        // email.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(EMAIL, ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("reset answered", () -> AppController.getInstance().hasNotificationMessage());
        AlertMessage alert = takeAlertMessage();
        // A sent reset mail arrives as a non-error alert carrying the app's own message.
        assertFalse(alert.getMessage(), alert.isError());
        assertEquals(activity.getString(R.string.password_change_email_sent), alert.getMessage());
    }
}
