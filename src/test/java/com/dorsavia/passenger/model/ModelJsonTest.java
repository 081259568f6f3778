/*
 * Round-trips the model classes through JSON. A server booking is parsed, checked field by field,
 * written back for the device and compared as text with the input. A user account is updated from
 * server responses, given tokens, and written without its password. The text comparisons require
 * toJson to emit the same keys, order and number formatting as the input.
 */
package com.dorsavia.passenger.model;

import android.app.Application;

import com.dorsavia.passenger.constant.CommonParams;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * JSON round trips of Booking and UserAccount, UserAccount.isValid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelJsonTest {

    /**
     * Bookings are compared through their device form as text, so two bookings count as equal here
     * when every persisted field and its order match.
     */
    private static String persisted(Booking b) {
        return b.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString();
    }

    @Test
    public void bookingRoundTripKeepsEveryField() throws Exception {
        JSONObject server = new JSONObject("{\"id\":\"b-17\",\"reference\":\"DX-017\",\"status\":\"accepted\","
                + "\"last_modified\":1700000000000,\"pickup\":{\"lat\":52.37,\"lng\":4.89,\"text\":\"Dam 1, Amsterdam\"},"
                + "\"dropoff\":{\"lat\":52.31,\"lng\":4.76,\"text\":\"Schiphol\"},\"pickup_time\":1700000600000,"
                + "\"passengers\":3,\"luggage\":2,\"vehicle_type\":{\"id\":\"vt2\",\"code\":\"van\",\"name\":\"Van\","
                + "\"passenger_limit\":6,\"luggage_limit\":4,\"active\":true},\"payment_method\":\"CREDIT_CARD\","
                + "\"card_id\":\"card-9\",\"notes\":\"ring twice\",\"voucher\":\"SPRING\","
                + "\"fare\":{\"total_cost\":41.5,\"currency\":\"EUR\",\"formatted_total_cost\":\"€ 41,50\"},"
                + "\"eta\":1700000500000}");
        Booking b = Booking.fromJson(server);
        assertEquals("b-17", Booking.getIdFromJson(server));
        assertEquals(Booking.PHASE.ACCEPTED, b.getPhase());
        assertEquals("Dam 1, Amsterdam", b.getPickupAddress().getText());
        assertEquals(4.76, b.getDropoffAddress().getLocation().getLongitude(), 0);
        assertEquals(6, b.getVehicleType().getPassengerLimit());
        assertEquals(CommonParams.PAYMENT_METHOD.CREDIT_CARD, b.getPaymentMethod());
        assertEquals("€ 41,50", b.getFare().getFormattedPrice());

        JSONObject out = b.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE);
        // Writing a parsed server booking gives back the exact input text, so no field is lost,
        // renamed or reformatted. Parsing that output again, and copy, must both give the same
        // persisted form.
        assertEquals(server.toString(), out.toString());
        assertEquals(persisted(b), persisted(Booking.fromJson(new JSONObject(out.toString()))));
        assertEquals(persisted(b), persisted(b.copy()));

        // a status update keeps the rest
        assertTrue(b.updateFromJson(new JSONObject("{\"id\":\"b-17\",\"status\":\"completed\"}"), 1700000900000L));
        assertEquals(Booking.PHASE.COMPLETED, b.getPhase());
        // The second argument of updateFromJson becomes the last-modified time.
        assertEquals(Long.valueOf(1700000900000L), b.getLastModifiedTs());
        assertEquals("SPRING", b.getVoucher());
        // An update whose id differs from the booking's is refused and returns false.
        assertFalse(b.updateFromJson(new JSONObject("{\"id\":\"other\"}"), 1L));
    }

    @Test
    public void createdBookingRoundTripsAndNeedsFleetAndPickup() throws Exception {
        CompanyConfig fleet = CompanyConfig.fromJson(new JSONObject("{\"payment_mode\":\"PREPAID\"}"));
        Address pickup = new Address("Stationsplein", new GeoLocation(52.38, 4.90));
        // Booking.create takes thirteen arguments. A null fleet config or a null pickup makes it
        // return null instead of a booking.
        Booking b = Booking.create(fleet, pickup, null, null, CommonParams.PAYMENT_METHOD.CASH, null,
                new Fare(12.0, "EUR"), 1, 0, Booking.PHASE.INCOMING, null, null, null);
        assertEquals(persisted(b), persisted(Booking.fromJson(new JSONObject(persisted(b)))));
        assertFalse(b.hasDropoffAddress());
        assertFalse(b.hasVoucher());
        assertNull(Booking.create(null, pickup, null, null, null, null, null, null, null, null, null, null, null));
        assertNull(Booking.create(fleet, null, null, null, null, null, null, null, null, null, null, null, null));
    }

    @Test
    public void userAccountRoundTripAndValidity() throws Exception {
        UserAccount account = UserAccount.createForRegistration("Jan", "Jansen", "jan@example.com", "+31612345678", "secret");
        // A registration account passes the login check but not the token-refresh check until
        // setTokens gives it tokens.
        assertTrue(account.isValid(UserAccount.VALIDATION_TARGET.LOGIN));
        assertFalse(account.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN));
        // An empty password makes createForLogin return null.
        assertNull(UserAccount.createForLogin("jan@example.com", ""));

        assertTrue(account.updateFromJson(new JSONObject("{\"id\":\"u-5\",\"email\":\"jan@example.com\",\"first_name\":\"Jan\","
                + "\"last_name\":\"Jansen\",\"phone\":\"+31612345678\",\"address\":{\"lat\":52.0,\"lng\":4.5,\"text\":\"Home\"}}")));
        account.setTokens("access-1", "refresh-1", 3600);
        assertTrue(account.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN));

        JSONObject json = account.toJson(UserAccount.SERIALIZATION_TARGET.PERSIST_TO_DEVICE);
        // The device form leaves out the password, so the account read back has none. It still has
        // its refresh token and stays valid for a refresh.
        assertFalse(json.has("password"));
        UserAccount back = UserAccount.fromJson(new JSONObject(json.toString()));
        assertEquals(json.toString(), back.toJson(UserAccount.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString());
        assertEquals("u-5", back.getId());
        assertEquals("refresh-1", back.getRefreshToken());
        assertEquals("Home", back.getAddress().getText());
        assertEquals(account.getExpiresAt(), back.getExpiresAt());
        assertNull(back.getPassword());
        assertTrue(back.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN));

        // the profile response updates, another user's is refused
        assertTrue(back.updatePreferences(new JSONObject("{\"status\":\"OK\",\"account\":{\"id\":\"u-5\",\"first_name\":\"Johan\"}}")));
        assertEquals("Johan", back.getFirstName());
        // updatePreferences reads the nested account object and returns false when its id differs
        // from this account's id.
        assertFalse(back.updatePreferences(new JSONObject("{\"status\":\"OK\",\"account\":{\"id\":\"u-6\"}}")));
        back.setPlace(new Address("Office", null));
        assertEquals("Office", back.getAddress().getText());

        UserAccount noToken = UserAccount.fromJson(new JSONObject("{\"id\":\"u-5\",\"email\":\"jan@example.com\"}"));
        // An account read without tokens fails the refresh check.
        assertFalse(noToken.isValid(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN));
    }
}
