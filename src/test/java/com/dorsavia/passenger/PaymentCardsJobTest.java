/*
 * Exercises the payment-card flow under Robolectric. ConfirmBookingActivity's card button opens
 * PaymentManagementActivity, which opens AddCardActivity, and results travel back through follow
 * and back. These two mimic Android's pause, result delivery, teardown and resume. Tests set up
 * with bookAs, which signs up, saves a draft with both addresses and chooses card payment. They
 * then compare the on-screen list, the local CardManager and the server's card list, which call
 * reads and seeds directly by blocking until a callback fires. The swipe listener's internals and
 * CardManager's awaitReady are reached by reflection.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CardCallback;
import com.dorsavia.passenger.model.GeoLocation;
import com.dorsavia.passenger.model.UserAccount;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.network.CardService;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissTouchListener;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import nl.bizdrive.android.passenger.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Payment cards, from ConfirmBookingActivity's card button, and AddCardActivity's validation. */
public class PaymentCardsJobTest extends AppTestSupport {
    /**
     * Card numbers used for seeding and for the add form; the second yields the MASTERCARD brand
     * checked in the default-card test.
     */
    private static final String VISA = "4242424242424242";
    private static final String MASTERCARD = "5555555555554444";

    /**
     * Booking screen controller kept across steps, so follow and back can pause and resume it.
     */
    private ActivityController<ConfirmBookingActivity> confirm;
    /**
     * The signed-in account, whose id keys both the CardManager lookups and the server calls.
     */
    private UserAccount user;

    /** Signs up, saves a draft with a pickup address as MainActivity does, opens the booking screen, picks "card". */
    private void bookAs(String email) {
        user = signUp(email).getAccount();
        openBooking();
    }

    private void openBooking() {
        // The draft is saved with pickup and drop-off so the booking screen opens filled in. Card
        // payment is chosen before any card button tap.
        BookingCache cache = BookingCache.getInstance(RuntimeEnvironment.getApplication());
        Booking draft = cache.getDraftBooking();
        draft.setPickupAddress(new Address("Dam 1, 1012 JS Amsterdam, Netherlands", new GeoLocation(52.3731, 4.89137)));
        draft.setDropoffAddress(new Address("Stationsplein 1, 1012 AB Amsterdam", new GeoLocation(52.37893, 4.90031)));
        cache.saveBooking(draft);
        confirm = Robolectric.buildActivity(ConfirmBookingActivity.class).setup();
        confirm.get().findViewById(R.id.radiobutton_confirm_booking_payment_method_card).performClick();
    }

    /** Starts the screen the caller started for a result, pausing the caller as Android does. */
    private static <T extends Activity> ActivityController<T> follow(ActivityController<?> caller, Class<T> screen,
            int requestCode) {
        // Fails if the caller did not start the screen with the expected request code, since that
        // code routes the result back.
        IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The caller is paused before the new screen is set up, the order Android uses, so
        // resuming it later reruns its resume path.
        caller.pause();
        return Robolectric.buildActivity(screen, started.intent).setup();
    }

    /** Finishes the screen: its result goes back to the caller, which resumes. */
    private static void back(ActivityController<?> screen, ActivityController<?> caller) {
        assertTrue(screen.get().isFinishing());
        // Delivers the screen's recorded result code and data against its own intent. The screen
        // is torn down before the caller resumes, as after a real finish.
        shadowOf(caller.get()).receiveResult(screen.get().getIntent(), shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        screen.pause().stop().destroy();
        caller.resume();
    }

    /** Taps the booking's card button; the payment screen it opens lists the given number of cards. */
    private ActivityController<PaymentManagementActivity> openCards(int count) {
        // 534 is the request code the booking screen uses for the card list. The wait needs the
        // add button enabled, the count matching and the empty view agreeing, so a list still
        // loading keeps waiting. For example, count 0 expects emptyView VISIBLE, while count 1
        // expects GONE.
        confirm.get().selectCardButton.performClick();
        ActivityController<PaymentManagementActivity> screen = follow(confirm, PaymentManagementActivity.class, 534);
        PaymentManagementActivity cards = screen.get();
        waitFor(count + " cards listed", () -> cards.addCardButton.isEnabled() && cards.cardListView.getCount() == count
                && cards.emptyView.getVisibility() == (count == 0 ? View.VISIBLE : View.GONE));
        return screen;
    }

    private static JSONObject call(Consumer<ApiCallback> request) {
        // The one-element array lets the anonymous callback hand the event back. waitFor polls
        // until onResponse has run, then the response JSON is returned.
        RequestResultEvent[] got = new RequestResultEvent[1];
        request.accept(new ApiCallback() {
            @Override
            protected void onResponse(RequestResultEvent event) {
                got[0] = event;
            }
        });
        waitFor("stand-in answered", () -> got[0] != null);
        return got[0].response;
    }

    private JSONArray serverCards() {
        // The cards the server holds for user, read without going through CardManager.
        return call(cb -> CardService.fetchCards(null, user, cb)).optJSONArray("cards");
    }

    private String serverCard(String number) {
        // Creates a card on the server for user with a fixed holder, CVV and expiry, and returns
        // the new card's id.
        CardCallback card = new CardCallback("Anna de Vries", number, "123", "12", "39");
        return call(cb -> CardService.postCard(null, user, card, cb)).optString("id");
    }

    private static void submit(AddCardActivity add, String... fields) {
        // fields follows the order of ids: name, number, security code, month, year. Any extra
        // entries, such as the message key in the validation rows, are ignored.
        int[] ids = {R.id.text_add_card_name, R.id.text_add_card_number, R.id.text_add_card_security_code,
                R.id.text_add_card_exp_date_month, R.id.text_add_card_exp_date_year};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) add.findViewById(ids[i])).setText(fields[i]);
        }
        add.findViewById(R.id.button_create_new_card).performClick();
    }

    private static boolean spinnerShown(PassengerBaseActivity activity) {
        // The busy spinner is a fragment tagged busy_spinner; when it is absent, no request is
        // being shown as running.
        return activity.getSupportFragmentManager().findFragmentByTag("busy_spinner") != null;
    }

    private static Object field(Class<?> owner, String name, Object of) throws Exception {
        // Reads the private field name of owner from of, or reads a static field when of is null.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Counts the card events (one per fetch of the app). */
    public static class CardEvents {
        /**
         * Raised on the main thread for each CardEvent posted on the default EventBus while this
         * object is registered.
         */
        int seen;

        public void onEventMainThread(CardEvent event) {
            seen++;
        }
    }

    @Test
    public void listsTheCardsOfTheStandInOrTheEmptyView() {
        bookAs("anna@example.com");
        // With no cards the empty view shows, and cancel returns RESULT_CANCELED. Once a card is
        // created on the server, reopening the list shows it.
        ActivityController<PaymentManagementActivity> cards = openCards(0);
        cards.get().findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cards.get()).getResultCode());
        back(cards, confirm);
        serverCard(VISA);
        openCards(1);
    }

    @Test
    public void addsACardOrShowsTheServersMessage() throws Exception {
        bookAs("anna@example.com");
        ActivityController<PaymentManagementActivity> cards = openCards(0);
        waitForRequests(); // the list's fetch, so that its card event is not taken for the new card's
        // 533 is the request code the card list uses for AddCardActivity.
        cards.get().addCardButton.performClick();
        ActivityController<AddCardActivity> screen = follow(cards, AddCardActivity.class, 533);
        AddCardActivity add = screen.get();

        // The server refuses this number. Its message must become the alert while the form stays
        // open and the spinner is gone.
        submit(add, "Anna de Vries", "4242 4242 4242 4241", "123", "12", "39");
        waitFor("error shown, spinner hidden", () -> AppController.getInstance().hasNotificationMessage() && !spinnerShown(add));
        assertEquals("The card number is not valid", takeAlert());
        assertFalse(add.isFinishing());

        submit(add, "Anna de Vries", "4242 4242 4242 4242", "123", "12", "39");
        // Back pressed during the create request does not leave the screen. It raises the
        // wait-for-completion alert, and the screen finishes only after the request returns.
        add.onBackPressed();
        assertEquals(add.getString(R.string.generic_wait_request_completion), takeAlert());
        waitFor("card created", add::isFinishing);
        // The token handed back is the id of the card the server now holds. CardManager has stored
        // that card with a display name of brand and last four digits.
        String token = shadowOf(add).getResultIntent().getStringExtra("ac_token");
        assertEquals(token, serverCards().getJSONObject(0).getString("id"));
        assertEquals("VISA •••• 4242", CardManager.getInstance(add, user.getId()).getCardById(token, user.getId())
                .getDisplayName());
        // Returning the result to the list makes it show the new card with the empty view hidden.
        back(screen, cards);
        waitFor("card listed", () -> cards.get().cardListView.getCount() == 1
                && cards.get().emptyView.getVisibility() == View.GONE);
    }

    @Test
    public void swipingACardDeletesIt() throws Exception {
        bookAs("anna@example.com");
        serverCard(VISA);
        PaymentManagementActivity cards = openCards(1).get();
        // as the library does once the swiped row has left
        Object swipe = field(DynamicListView.class, "mSwipeTouchListener", cards.cardListView);
        ((OnDismissCallback) field(SwipeDismissTouchListener.class, "mCallback", swipe))
                .onDismiss(cards.cardListView, new int[] {0});
        // Right after the dismiss, the row is gone and the add button is disabled until the delete
        // request ends.
        assertTrue(!cards.addCardButton.isEnabled() && cards.emptyView.getVisibility() == View.VISIBLE);
        waitFor("card deleted", () -> cards.addCardButton.isEnabled());
        // The deletion reached the server, the local CardManager and the list.
        assertEquals(0, serverCards().length());
        assertTrue(CardManager.getInstance(cards, user.getId()).getCards(user.getId()).isEmpty());
        assertEquals(0, cards.cardListView.getCount());
        assertTrue(!spinnerShown(cards) && cards.emptyView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPickedCardBecomesTheDefaultAndIsShownForTheBooking() {
        // Registered before bookAs, so every card fetch from the start is counted.
        CardEvents events = new CardEvents();
        EventBus.getDefault().register(events);
        bookAs("anna@example.com");
        serverCard(VISA);
        String mastercard = serverCard(MASTERCARD);
        ActivityController<PaymentManagementActivity> cards = openCards(2);
        // The server's list order is not assumed: the row holding the MASTERCARD id is located
        // first.
        int position = cards.get().cardAdapter.getItem(0).getId().equals(mastercard) ? 0 : 1;
        cards.get().cardListView.performItemClick(null, position, position);
        back(cards, confirm);
        // Waiting for the third CardEvent ensures the fetch after the booking screen resumed has
        // been applied before the default card and button text are read.
        waitFor("third fetch (booking screen resumed)", () -> events.seen == 3);
        assertEquals(mastercard, CardManager.getInstance(confirm.get(), user.getId()).getDefaultCard(user.getId()).getId());
        assertEquals("MASTERCARD •••• 4444", confirm.get().selectCardButton.getText().toString());
        ImageView icon = (ImageView) confirm.get().findViewById(R.id.icon_confirm_booking_payment);
        // The payment icon must be the mastercard drawable, checked by the resource id it was
        // created from.
        assertEquals(R.drawable.ic_card_mastercard, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anotherUserSeesNoneOfTheFirstUsersCards() {
        // The second user is created and signed out first, so it can sign in later with the shared
        // PASSWORD.
        signUp("bob@example.com").logout(false);
        bookAs("anna@example.com");
        serverCard(VISA);
        openCards(1);
        UserAccountManager users = UserAccountManager.getInstance(RuntimeEnvironment.getApplication());
        // After the first user's card is listed, the accounts are switched and the booking
        // reopened. The list must show no cards and there must be no default, so cards do not
        // carry over between users.
        users.logout(false);
        users.login("bob@example.com", PASSWORD);
        waitFor("bob signed in", () -> users.getState() == UserAccountManager.STATE.LOGGED_IN);
        user = users.getAccount();
        openBooking();
        openCards(0);
        assertNull(CardManager.getInstance(confirm.get(), user.getId()).getDefaultCard(user.getId()));
    }

    @Test
    public void aCardTaskGivesUpWhenThePreviousOneNeverSignals() throws Exception {
        // A CardManager for a bare user id, used only for its private awaitReady gate.
        CardManager cards = CardManager.getInstance(RuntimeEnvironment.getApplication(), "u1");
        Method awaitReady = CardManager.class.getDeclaredMethod("awaitReady");
        awaitReady.setAccessible(true);
        // The first call returns false at once and never signals, standing for a task whose
        // request never ends.
        assertFalse((Boolean) awaitReady.invoke(cards)); // a task whose request never ends
        Future<Object> next = Executors.newSingleThreadExecutor().submit(() -> awaitReady.invoke(cards));
        // The second call, on its own thread, blocks until the request timeout and then returns
        // true. The 45-second wait leaves room past that timeout.
        assertTrue((Boolean) next.get(45, TimeUnit.SECONDS)); // the next one fails after the request timeout
    }

    @Test
    public void invalidFieldsShowTheirMessageWithoutARequest() throws Exception {
        user = signUp("anna@example.com").getAccount();
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // Last year as two digits, so month 01 of it has already passed.
        String lastYear = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) - 1) % 100);
        // Each row holds the five form fields, then the suffix of the new_card_error_invalid_
        // string the alert must show. The rows cover a blank or single-word holder name, a
        // malformed number, a blank or non-numeric CVV, month 13, a non-numeric year and a past
        // expiry.
        String[][] rows = {{"", VISA, "123", "12", "39", "holder_name"}, {"Ann", VISA, "123", "12", "39", "holder_name"},
                {"Annabel", VISA, "123", "12", "39", "holder_name"}, {"Anna Vries", "4242-42", "123", "12", "39", "card_number"},
                {"Anna Vries", VISA, "", "12", "39", "cvv_number"}, {"Anna Vries", VISA, "12a", "12", "39", "cvv_number"},
                {"Anna Vries", VISA, "123", "13", "39", "expiration_date"}, {"Anna Vries", VISA, "123", "12", "3x", "expiration_date"},
                {"Anna Vries", VISA, "123", "01", lastYear, "expiration_date"}};
        for (String[] row : rows) {
            submit(add, row);
            // The message id is found in R.string by name, so a missing resource fails the test
            // with an exception.
            int message = R.string.class.getField("new_card_error_invalid_" + row[5]).getInt(null);
            assertEquals(String.join("|", row), add.getString(message), takeAlert());
            assertTrue(!spinnerShown(add) && !add.isFinishing());
        }
        // No row reached the server: it holds no cards afterwards.
        assertEquals(0, serverCards().length());
    }
}
