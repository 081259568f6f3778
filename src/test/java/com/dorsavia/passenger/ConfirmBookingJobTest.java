/*
 * Drives ConfirmBookingActivity end to end against StandInServer. Each test signs up, saves a
 * draft with a drop-off, opens MainActivity and follows its book button to the booking screen it
 * starts for result, then works that screen's buttons, sliders and dialogs. Fare estimates,
 * voucher checks and booking creation answer asynchronously, so the tests wait on fields such as
 * fareEstimate and busySpinner or on queued alerts. Helpers change fleet settings and read
 * in-flight requests through reflection. The last test hands the screen's result back to
 * MainActivity to check that it tracks the new booking.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.Fare;
import com.dorsavia.passenger.model.GeoLocation;
import com.dorsavia.passenger.network.ApiRequest;
import com.dorsavia.passenger.storage.CreditCardStore;
import com.dorsavia.passenger.util.BookingTimeHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import nl.bizdrive.android.passenger.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ConfirmBookingJobTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open, together with started, so a test can hand the booking screen's result back to
     * MainActivity.
     */
    private MainActivity main;
    private IntentForResult started;
    /**
     * Kept so returnFrom can pause and resume the screen around a result.
     */
    private ActivityController<ConfirmBookingActivity> screen;

    @Test
    public void showsTheDraftTheTimeAndTheEstimate() {
        // A null voucher clears any code on the draft.
        ConfirmBookingActivity a = open(null);
        String texts = visibleTexts(a);
        // The pickup comes from MainActivity's map centre and the drop-off from the saved draft;
        // both must be visible, one line after the other.
        assertTrue(texts, texts.contains("Dam 1, 1012 JS Amsterdam, Netherlands\nMuseumstraat 1, 1071 XX Amsterdam"));
        BookingTimeHelper helper = new BookingTimeHelper(a.getFleetCache());
        // The expected text uses the same helper and fleet cache as the screen, so the check holds
        // at any time of day.
        assertEquals(helper.formatTime(a, helper.getDefaultTime(), true), text(a, R.id.button_confirm_booking_pickup_time));
        assertEquals("Today", text(a, R.id.button_confirm_booking_pickup_date));
        assertEquals("Estimated price: €6.80", text(a, R.id.text_confirm_booking_price_estimate));

        a.findViewById(R.id.button_confirm_booking_vehicle_type).performClick();
        // The selector answers with "vt_id"; a new vehicle type starts a new fare request, so the
        // estimate is polled rather than read once.
        returnFrom(a, VehicleTypeSelectorActivity.class, new Intent().putExtra("vt_id", "3"));
        waitFor("van fare", () -> text(a, R.id.text_confirm_booking_price_estimate).endsWith("€9.45"));
    }

    @Test
    public void pickupTimeAndDateStayInTheFleetsWindow() {
        ConfirmBookingActivity a = open(null);
        // 7200000 ms is two hours after the default pickup time.
        long later = a.pickupTime + 7200000;
        // The old Fare object is kept so that a new estimate is detected by identity, even if its
        // price is the same.
        Fare fare = a.fareEstimate;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(later);
        a.pickupTimeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only hour and minute are set; the assertion below requires the screen to map them back
        // to exactly `later`.
        time.updateTime(day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BookingTimeHelper helper = new BookingTimeHelper(a.getFleetCache());
        assertEquals(later, (long) a.pickupTime);
        assertEquals(helper.formatTime(a, later, true) + " " + helper.formatDate(a, later, true),
                a.pickupTimeButton.getText() + " " + a.pickupDateButton.getText());
        // Changing the time must also trigger a new fare request.
        waitFor("fare for the new time", () -> a.fareEstimate != fare);

        // a date after the latest or before the earliest allowed: the message names that bound
        for (int days : new int[] {8, -1}) {
            assertEquals(View.VISIBLE, a.pickupDateButton.getVisibility());
            a.pickupDateButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            day = Calendar.getInstance();
            // 8 days ahead and 1 day back must both fall outside the fleet's window, so each date
            // is rejected with an alert.
            day.add(Calendar.DAY_OF_MONTH, days);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The alert must name the bound that was crossed: the latest allowed time for the
            // future date, the earliest for the past one.
            long bound = days > 0 ? helper.getLatestAllowedTime() : helper.getEarliestAllowedTime();
            String message = takeAlert();
            assertTrue(message, message.contains((days > 0 ? "latest" : "earliest") + " possible pickup is "
                    + helper.formatDate(a, bound, false) + " "));
            // A rejected date leaves the previously chosen pickup unchanged.
            assertEquals(later, (long) a.pickupTime);
        }
    }

    @Test
    public void countsMoveTheBookingToAVehicleThatFits() throws Exception {
        ConfirmBookingActivity a = open(null);
        Fare fare = a.fareEstimate;
        // Four pieces of luggage must move the booking to a vehicle type that takes them, shown on
        // the vehicle button.
        slide(a, R.id.slider_confirm_booking_luggage_count, 4);
        assertEquals("4 Estate", text(a, R.id.text_confirm_booking_luggage_count) + " " + vehicle(a));
        waitFor("fare for the new counts", () -> a.fareEstimate != fare);
        // Five passengers then move it on again, while the luggage count stays at 4.
        slide(a, R.id.slider_confirm_booking_passenger_count, 5);
        assertEquals("5 Van", text(a, R.id.text_confirm_booking_passenger_count) + " " + vehicle(a));
        assertEquals("5 4", a.draftBooking.getPassengerCount() + " " + a.draftBooking.getLuggageCount());
        Map<?, ?> inFlight = (Map<?, ?>) field(AppController.class, "inFlight").get(AppController.getInstance());
        // The pending fare request is looked up in AppController's inFlight map under the screen's
        // private fareRequestId, before its answer arrives, so its payload can be checked.
        JSONObject sent = ((ApiRequest) inFlight.get(field(ConfirmBookingActivity.class, "fareRequestId").get(a))).payload;
        assertEquals("the fare is asked for these counts", "5 4", sent.get("passengers") + " " + sent.get("luggage"));

        // no type seats 12: fitSelectionToVehicle tries each type once, one passenger less each time, and gives up
        a.draftBooking.setPassengerCount(12);
        a.fitSelectionToVehicle(false);
        assertEquals("9 Van", a.draftBooking.getPassengerCount() + " " + vehicle(a));
    }

    @Test
    public void withoutALuggageMaximumTheDefaultIsCutToOne() throws Exception {
        // Fleet settings are changed before open, so the screen reads them when it starts.
        fleet("max_luggage", JSONObject.NULL);
        fleet("default_luggage", 2);
        ConfirmBookingActivity a = open(null);
        // With no luggage maximum, a default of 2 is shown and stored as 1.
        assertEquals("1 1", text(a, R.id.text_confirm_booking_luggage_count) + " " + a.draftBooking.getLuggageCount());
    }

    @Test
    public void notesAreCutToTheFleetsMaximumOrCleared() {
        ConfirmBookingActivity a = open(null);
        // Fifteen copies of a 12-character sentence make 180 characters, which the screen cuts to
        // the first 140.
        String note = new String(new char[15]).replace("\0", "Ring twice. ");
        editDialog(a, R.id.button_confirm_booking_notes, note);
        assertEquals(note.substring(0, 140), a.draftBooking.getNotes());
        assertEquals(a.draftBooking.getNotes(), a.notesButton.getText().toString());
        // An empty note clears it, and the button shows its prompt again.
        editDialog(a, R.id.button_confirm_booking_notes, "");
        assertFalse(a.draftBooking.hasNotes());
        assertEquals("Add a note for the driver", a.notesButton.getText().toString());
    }

    @Test
    public void vouchersAreCheckedThenLowerTheEstimate() {
        ConfirmBookingActivity a = open(null);
        assertEquals("Tap to add", a.voucherButton.getText().toString());
        // Both codes are refused on the device: busySpinner staying null shows that no request was
        // sent.
        for (String code : new String[] {"ABC", "WEL COME"}) {
            editDialog(a, R.id.button_confirm_booking_voucher, code);
            assertNull("no request", a.busySpinner);
            assertEquals("This promo code is not valid.", takeAlert());
        }
        // This code passes the check on the device; the server refuses it, and the draft keeps no
        // voucher.
        editDialog(a, R.id.button_confirm_booking_voucher, "NOSUCHCODE");
        assertEquals("Unknown voucher", serverAlert());
        assertFalse(a.draftBooking.hasVoucher());

        // Lower-case input is stored and shown in upper case.
        editDialog(a, R.id.button_confirm_booking_voucher, "welcome10");
        assertEquals("10% off your ride", serverAlert());
        assertEquals("WELCOME10 WELCOME10", a.draftBooking.getVoucher() + " " + a.voucherButton.getText());
        // 10% off the €6.80 estimate gives €6.80 × 0.9 = €6.12.
        waitFor("lower fare", () -> text(a, R.id.text_confirm_booking_price_estimate).endsWith("€6.12"));
    }

    @Test
    public void paymentByCashOrCard() throws Exception {
        ConfirmBookingActivity a = open(null);
        assertEquals("Pay in cash", a.paymentLabel.getText().toString());
        ((RadioGroup) a.findViewById(R.id.radiogroup_confirm_booking_payment_method_selector))
                .check(R.id.radiobutton_confirm_booking_payment_method_card);
        assertEquals("Pay by credit card Tap to add", a.paymentLabel.getText() + " " + a.selectCardButton.getText());
        // Confirming without a card is refused with an alert, and no booking is sent.
        a.confirmButton.performClick();
        assertEquals("Please select or add a credit card.", takeAlert());

        // the card screen returns a stored card that has expired since
        a.selectCardButton.performClick();
        // The card is stored before the result is returned, so the screen finds "c1" when it
        // handles the result; its expiry, month 1 of 2020, is in the past.
        CreditCardStore.getInstance(app, null).upsertFromJson(new JSONObject("{id:'c1', holder_name:'Anna', "
                + "last4:'4242', brand:'visa', exp_month:1, exp_year:2020, is_default:true}"));
        returnFrom(a, PaymentManagementActivity.class, new Intent().putExtra("ac_token", "c1"));
        // The label is built from the card's brand in upper case and its last four digits.
        assertEquals("VISA •••• 4242", a.selectCardButton.getText().toString());
        a.confirmButton.performClick();
        assertEquals("The selected card has expired.", takeAlert());
    }

    @Test
    public void submitCreatesTheBookingAndMainTracksIt() throws Exception {
        fleet("paypal_only", true);
        // With a single payment method and this selection mode, the method selector is hidden.
        fleet("payment_selection_mode", 1);
        // The draft carries "USEDUP", which the server refuses when the booking is sent.
        ConfirmBookingActivity a = open("USEDUP");
        assertEquals("PayPal", a.paymentLabel.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.container_confirm_booking_payment_method_selector).getVisibility());
        assertEquals("Saloon", text(a, R.id.button_confirm_booking_vehicle_type));
        a.confirmButton.performClick();
        // Back is pressed while the booking request is pending; the screen refuses to close and
        // queues an alert.
        a.onBackPressed();
        assertEquals("Please wait until the request is finished.", takeAlert());
        assertFalse(a.isFinishing());
        assertEquals("This voucher has been used up", serverAlert());
        // After the server refuses the booking, confirming is possible again.
        assertTrue(a.confirmButton.isEnabled());

        // Clearing the voucher starts a new fare request; its end is seen when busySpinner is null
        // again.
        editDialog(a, R.id.button_confirm_booking_voucher, "");
        waitFor("fare without voucher", () -> a.busySpinner == null);
        // The ETA from the last estimate must be carried into the created booking.
        Long eta = a.draftBooking.getEta();
        a.confirmButton.performClick();
        waitFor("booking created", a::isFinishing);
        // The screen returns the new booking's id under "cb_new_id", and the booking is read back
        // from BookingCache.
        String id = shadowOf(a).getResultIntent().getStringExtra("cb_new_id");
        Booking booking = BookingCache.getInstance(app).getBookingById(id);
        assertEquals("INCOMING PAYPAL null saloon", booking.getPhase() + " " + booking.getPaymentMethod() + " "
                + booking.getVoucher() + " " + booking.getVehicleType().getCode());
        assertEquals(eta, booking.getEta());
        // The result is delivered with the intent recorded by open, as MainActivity would receive
        // it.
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals("TRACKING " + id, main.state + " " + main.trackedBooking.getBookingId());
    }

    /** Signs in, takes the pickup from the map and the saved drop-off, and follows MainActivity's book button. */
    private ConfirmBookingActivity open(String voucher) {
        signUp("anna@example.com");
        BookingCache cache = BookingCache.getInstance(app);
        Booking draft = cache.getDraftBooking();
        draft.setDropoffAddress(new Address("Museumstraat 1, 1071 XX Amsterdam, Netherlands", new GeoLocation(52.35997, 4.88521)));
        draft.setVoucherCode(voucher);
        cache.saveBooking(draft);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pickup address is ready once MainActivity has resolved the map centre.
        waitFor("pickup address", () -> main.centerAddress != null);
        main.bookButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The started activity is taken only after the second press and one second of looper time.
        main.bookButton.performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // Building from the started intent gives the screen the extras MainActivity put in it.
        screen = Robolectric.buildActivity(ConfirmBookingActivity.class, started.intent).setup();
        ConfirmBookingActivity a = screen.get();
        // Both conditions must hold: an estimate exists, and no request is still running.
        waitFor("fare estimate", () -> a.fareEstimate != null && a.busySpinner == null);
        // Alerts queued during sign-up are drained, so each test's takeAlert sees only its own.
        while (takeAlert() != null) {
            // drop the alerts of the sign-in
        }
        return a;
    }

    /** Follows the screen the booking screen started and returns its result, the booking screen paused meanwhile. */
    private void returnFrom(Activity a, Class<?> next, Intent result) {
        IntentForResult intent = shadowOf(a).getNextStartedActivityForResult();
        // Fails if the screen started anything other than the expected activity.
        assertEquals(next.getName(), intent.intent.getComponent().getClassName());
        // Pausing first means the screen receives the result while paused and then resumes, as it
        // would on a device.
        screen.pause();
        shadowOf(a).receiveResult(intent.intent, Activity.RESULT_OK, result);
        screen.resume();
    }

    private static void slide(Activity a, int id, int count) {
        SeekBar slider = a.findViewById(id);
        // The passenger slider starts at one passenger, so progress is count minus 1; luggage
        // progress equals the count. The stop-tracking callback is then called by hand, as when a
        // drag ends.
        slider.setProgress(count - (id == R.id.slider_confirm_booking_passenger_count ? 1 : 0));
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    private static void editDialog(Activity a, int button, String text) {
        a.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets whatever the positive button queued on the looper run before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String vehicle(Activity a) {
        return text(a, R.id.button_confirm_booking_vehicle_type);
    }

    private static String serverAlert() {
        // The server's answer arrives later, so the wait ends only when an alert is queued.
        waitFor("server's answer", () -> AppController.getInstance().hasNotificationMessage());
        return takeAlert();
    }

    /** Changes a setting of the fleet the stand-in serves (reloaded after each test) and lets the app fetch it. */
    private void fleet(String key, Object value) throws Exception {
        // The server's fleet config is reached through its private "passengerApi" field and that
        // object's "config"; the JSON is changed in place.
        Field api = server.getClass().getDeclaredField("passengerApi");
        api.setAccessible(true);
        Field config = api.getType().getDeclaredField("config");
        config.setAccessible(true);
        ((JSONObject) config.get(api.get(server))).put(key, value);
        FleetManager fleet = FleetManager.getInstance(app);
        // refresh makes the app fetch the config again; the wait ends when the app's copy holds
        // the new value.
        fleet.refresh();
        waitFor(key, () -> value.equals(fleet.getCompanyConfig().toJson().opt(key)));
    }
}
