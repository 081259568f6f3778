/*
 * Checks how the fleet's vehicle types and config reach the booking screens. FleetManager fetches
 * and stores them, ConfirmBookingActivity shows the draft booking's type and passenger slider, and
 * VehicleTypeSelectorActivity lists the types and returns a choice as an activity result. Before
 * each test, @Before waits until three types are fetched. Tests then change the server's JSON in
 * place through serverData so later fetches see the change. openConfirmBooking seeds a draft in
 * BookingCache before building the confirm screen, and openSelector with returnResult carries the
 * selector round trip through the shadows.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.GeoLocation;
import com.dorsavia.passenger.model.VehicleType;


import nl.bizdrive.android.passenger.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class VehicleTypeJobTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fleetLoaded() {
        // Every test relies on the server's three types already being in FleetManager.
        waitFor("vehicle types fetched", () -> FleetManager.getInstance(app).getVehicleTypes().size() == 3);
    }

    @Test
    public void fleetDataIsKeptAndReachesOpenScreens() throws Exception {
        FleetManager fleet = FleetManager.getInstance(app);
        assertEquals(Integer.valueOf(8), fleet.getMaxPassengers());
        assertEquals("[Saloon, Estate, Van]", fleet.getVehicleTypes().toString());

        // restart: the data is read back before any network answer
        for (String name : new String[] {"manager.FleetManager", "storage.VehicleTypeStore"}) {
            // Clearing the instance fields of FleetManager and VehicleTypeStore by reflection acts
            // as a restart. The new FleetManager must answer from stored data, because the checks
            // follow at once without waiting on the network.
            field(Class.forName("com.dorsavia.passenger." + name), "instance").set(null, null);
        }
        fleet = FleetManager.getInstance(app);
        assertEquals("EUR", fleet.getCompanyConfig().getCurrency());
        assertEquals("Van", fleet.getVehicleType("3").getName());

        // the fleet changes its settings; the open screens pick them up
        VehicleTypeSelectorActivity selector = Robolectric.buildActivity(VehicleTypeSelectorActivity.class).setup().get();
        assertEquals(Integer.valueOf(8), selector.getFleetCache().getMaxPassengers());
        // Changes the server's maximum from 8 to 6, which must reach both the newly opened confirm
        // screen and the selector that is already open. The slider's max of 5 is one below 6,
        // matching the progress plus minPassengers mapping used in the next test.
        serverData("config").put("max_passengers", 6);
        ConfirmBookingActivity confirm = openConfirmBooking(null);
        SeekBar passengers = confirm.findViewById(R.id.slider_confirm_booking_passenger_count);
        waitFor("new maximum shown", () -> passengers.getMax() == 5);
        assertEquals(Integer.valueOf(6), confirm.getFleetCache().getMaxPassengers());
        // The selector was opened before the change and still reports 6, so its cache follows the
        // fleet rather than a copy taken when it opened.
        assertEquals(Integer.valueOf(6), selector.getFleetCache().getMaxPassengers());
    }

    @Test
    public void choosingAVehicleTypeFitsTheCounts() throws Exception {
        ConfirmBookingActivity confirm = openConfirmBooking(FleetManager.getInstance(app).getVehicleType("3"));
        TextView button = confirm.findViewById(R.id.button_confirm_booking_vehicle_type);
        assertEquals("Van", button.getText().toString());
        // Pending requests finish before the second type is renamed on the server, so the rename
        // can only show up through a later fetch.
        waitForRequests();
        serverData("data").getJSONArray("vehicle_types").getJSONObject(1).put("name", "Estate car");
        VehicleTypeSelectorActivity selector = openSelector(confirm, button);
        waitFor("fetched types listed", () -> visibleTexts(selector).contains("Saloon\nEstate car\nVan"));

        // pull to refresh fetches the types again
        serverData("data").getJSONArray("vehicle_types").getJSONObject(2).put("name", "Minivan");
        TextView label = selector.findViewById(R.id.label_vehicle_type_list_pull_to_refresh);
        View refresh = selector.findViewById(R.id.refresh_view_vehicle_type_list);
        // A pull of 100 dp is converted to pixels with the display density. A DOWN followed by a
        // MOVE of that distance starts a refresh, and the label switches to the refreshing text
        // right away.
        float pull = 100 * selector.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 10 + pull, 0));
        assertEquals(selector.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
        waitFor("types refreshed", () -> visibleTexts(selector).contains("Saloon\nEstate car\nMinivan"));
        // After the refresh, the label returns to the pull text and the view is enabled again.
        assertEquals(selector.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
        assertTrue(refresh.isEnabled());

        ListView list = selector.findViewById(R.id.list_vehicle_types);
        // Clicking the first row finishes the selector with that type's id in the vt_id extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(selector.isFinishing());
        assertEquals("1", shadowOf(selector).getResultIntent().getStringExtra("vt_id"));
        returnResult(confirm, selector);

        // The draft now holds the saloon, and the 6 passengers and 5 pieces of luggage set by
        // openConfirmBooking are lowered to 4 and 3 to fit it.
        assertEquals("Saloon", button.getText().toString());
        Booking draft = BookingCache.getInstance(app).getDraftBooking();
        assertEquals("saloon", draft.getVehicleType().getCode());
        assertEquals("4 3", draft.getPassengerCount() + " " + draft.getLuggageCount());
        assertEquals("4", ((TextView) confirm.findViewById(R.id.text_confirm_booking_passenger_count)).getText());
        SeekBar passengers = confirm.findViewById(R.id.slider_confirm_booking_passenger_count);
        // The slider stores passengers minus minPassengers, so adding minPassengers back to the
        // progress gives the count shown.
        assertEquals(4, passengers.getProgress() + confirm.minPassengers);

        // more passengers than the saloon seats: the first type that fits is chosen
        passengers.setProgress(6 - confirm.minPassengers);
        shadowOf(passengers).getOnSeekBarChangeListener().onStopTrackingTouch(passengers);
        assertEquals("Minivan", button.getText().toString());
        assertEquals("6 3", draft.getPassengerCount() + " " + draft.getLuggageCount());
    }

    @Test
    public void cancelOrBackReturnsWithoutAChoice() throws Exception {
        // With no type in the draft, the screen shows the saloon. Cancel and back both return
        // RESULT_CANCELED and leave that choice untouched.
        ConfirmBookingActivity confirm = openConfirmBooking(null);
        TextView button = confirm.findViewById(R.id.button_confirm_booking_vehicle_type);
        VehicleTypeSelectorActivity selector = openSelector(confirm, button);
        selector.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
        returnResult(confirm, selector);

        VehicleTypeSelectorActivity again = openSelector(confirm, button);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        returnResult(confirm, again);
        assertEquals("Saloon", button.getText().toString());
        assertEquals("saloon", BookingCache.getInstance(app).getDraftBooking().getVehicleType().getCode());
    }

    /** Signs in and opens the booking screen with a draft as MainActivity leaves it. */
    private ConfirmBookingActivity openConfirmBooking(VehicleType type) {
        // The draft is saved before the screen is built, because ConfirmBookingActivity reads it
        // from BookingCache when it is created. A null type leaves the choice of type to the
        // screen.
        signUp("rider@example.com");
        BookingCache cache = BookingCache.getInstance(app);
        Booking draft = cache.getDraftBooking();
        draft.setPickupAddress(new Address("Dam 1, 1012 JS Amsterdam, Netherlands", new GeoLocation(52.3731, 4.89137)));
        draft.setDropoffAddress(new Address("Museumstraat 1, 1071 XX Amsterdam, Netherlands",
                new GeoLocation(52.35997, 4.88521)));
        draft.setVehicleType(type);
        draft.setPassengerCount(6);
        draft.setLuggageCount(5);
        cache.saveBooking(draft);
        ConfirmBookingActivity confirm = Robolectric.buildActivity(ConfirmBookingActivity.class).setup().get();
        waitFor("screen idle", () -> true);
        return confirm;
    }

    private VehicleTypeSelectorActivity openSelector(ConfirmBookingActivity confirm, View button) {
        button.performClick();
        IntentForResult started = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(535, started.requestCode);
        assertEquals(VehicleTypeSelectorActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(VehicleTypeSelectorActivity.class, started.intent).setup().get();
    }

    /**
     * Hands the selector's result code and intent to the confirm screen through its shadow. The
     * intent passed first only names the selector class.
     */
    private static void returnResult(ConfirmBookingActivity confirm, Activity selector) {
        shadowOf(confirm).receiveResult(new android.content.Intent(confirm, VehicleTypeSelectorActivity.class),
                shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /** The stand-in's config or data (reloaded from its file after each test), to change what the fleet serves. */
    private static JSONObject serverData(String name) throws Exception {
        // Reads the server object's private passengerApi field, then its config or data field, by
        // reflection. The JSONObject is returned itself, so put calls on it change what later
        // requests receive.
        Object api = field(server.getClass(), "passengerApi").get(server);
        return (JSONObject) field(api.getClass(), name).get(api);
    }
}
