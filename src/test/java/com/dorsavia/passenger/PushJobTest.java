/*
 * Checks GCM handling: registration during start-up, and booking status messages flowing through
 * GcmBroadcastReceiver and GcmIntentService into BookingCache and the notification manager. push
 * builds a RECEIVE intent with the booking fields, runs the receiver, then starts the queued
 * service and waits until it stops itself. restartApp and startUp simulate a new process: they
 * reset AppController's initialized flag and the PushManager and DeviceManager singletons by
 * reflection, then call AppController's private initialize. book creates bookings on the server
 * directly, so the device learns of them only through messages or fetches.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.gcm.GcmBroadcastReceiver;
import com.dorsavia.passenger.gcm.GcmIntentService;
import com.dorsavia.passenger.manager.BookingCache;
import com.dorsavia.passenger.manager.DeviceManager;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.PushManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.GeoLocation;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import brimedor.GcmRegistrar;

/** GCM registration at start-up and booking status notifications, through the receiver and service. */
public class PushJobTest extends AppTestSupport {
    private static final String SENDER_ID = "481209355214"; // the stand-in fleet's gcm_sender_id
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system notification manager, used to count and read the notifications posted.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void startUpRegistersWithGcmOnce() throws Exception {
        // Start-up stores a registration id for SENDER_ID. After a simulated restart and a second
        // start-up, the same id must still be stored.
        waitFor("GCM registered at start-up", () -> GcmRegistrar.getStoredRegistrationId(app, SENDER_ID) != null);
        String registrationId = GcmRegistrar.getStoredRegistrationId(app, SENDER_ID);
        DeviceManager device = DeviceManager.getInstance(app);
        waitFor("Google services OK", () -> device.getGoogleServicesStatus() == DeviceManager.GOOGLE_SERVICES_STATUS.OK);

        restartApp();
        startUp();
        waitFor("app initialised again", () -> AppController.getInstance().isInitialized());
        assertEquals(DeviceManager.GOOGLE_SERVICES_STATUS.OK, DeviceManager.getInstance(app).getGoogleServicesStatus());
        assertEquals(registrationId, GcmRegistrar.getStoredRegistrationId(app, SENDER_ID));
    }

    @Test
    public void statusUpdateNotifiesAndOpensTheBooking() throws Exception {
        String passenger = signUp("push@example.com").getAccount().getId();
        String id = book();
        BookingCache cache = BookingCache.getInstance(app);
        // The booking is fetched into the local cache and then marked accepted on the server, so
        // the message and the server agree.
        cache.fetchBooking(id);
        waitFor("booking cached", () -> cache.getBookingById(id) != null);
        server.setBookingStatus(id, "accepted");

        // A message for another passenger is ignored: the cached phase stays INCOMING and nothing
        // is posted.
        push("someone-else", id, "accepted");
        assertEquals(Booking.PHASE.INCOMING, cache.getBookingById(id).getPhase());
        assertEquals(0, notifications.size());

        push(passenger, id, "accepted");
        assertEquals(Booking.PHASE.ACCEPTED, cache.getBookingById(id).getPhase());
        // Notifications are looked up by the booking id as tag and 24 as id.
        Notification shown = notifications.getNotification(id, 24);
        assertEquals("Your booking: Accepted", shown.tickerText.toString());
        assertEquals("Booking update", shadowOf(shown).getContentTitle().toString());
        assertEquals("Booking " + cache.getBookingById(id).getReference() + ": Accepted",
                shadowOf(shown).getContentText().toString());

        push(passenger, book(), "accepted"); // another booking's notification leaves this one's as it was
        // The notification's content intent opens MainActivity, which makes this booking the
        // current one.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertEquals(id, AppController.getInstance().getCurrentBookingPk());

        push(passenger, id, "arrived"); // the booking on screen: its status changes, no notification
        assertEquals(Booking.PHASE.ARRIVED, cache.getBookingById(id).getPhase());
        assertEquals("Your booking: Accepted", notifications.getNotification(id, 24).tickerText.toString());

        Booking unstorable = cache.getBookingById(id); // a location JSON can't hold: the stored booking stays
        unstorable.setPickupAddress(new Address("Dam 1", new GeoLocation(Double.NaN, Double.NaN)));
        assertFalse(cache.updateBooking(unstorable));
        assertEquals(Booking.PHASE.ARRIVED, cache.getBookingById(id).getPhase());
    }

    @Test
    public void messageBeforeInitialisationIsHandledOnceInitialised() throws Exception {
        String passenger = signUp("early@example.com").getAccount().getId();
        String id = book(); // booked elsewhere: not in this device's cache yet
        restartApp();
        // Before initialisation the message posts nothing. Once startUp runs, the booking is
        // fetched and a New booking notification with the Requested status appears.
        push(passenger, id, "incoming");
        assertEquals(0, notifications.size());
        startUp();

        waitFor("booking fetched", () -> BookingCache.getInstance(app).getBookingById(id) != null);
        Notification shown = notifications.getNotification(id, 24);
        assertEquals("New booking", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your booking: Requested", shown.tickerText.toString());
    }

    @Test
    public void signingOutCancelsNotificationsAndLaterMessagesAreIgnored() throws Exception {
        UserAccountManager account = signUp("out@example.com");
        String passenger = account.getAccount().getId();
        String id = book();
        push(passenger, id, "accepted");
        assertEquals(1, notifications.size());

        // logout(false) cancels the posted notification, and a message arriving afterwards posts
        // none.
        account.logout(false);
        assertEquals(0, notifications.size());
        push(passenger, id, "arrived");
        assertEquals(0, notifications.size());
    }

    /** Delivers a GCM message to the receiver and runs the service it starts until the service stops itself. */
    private void push(String passenger, String bookingId, String status) {
        // The extras carry the push type, passenger, booking and new status that the service
        // reads.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_type", "booking-status-update")
                .putExtra("passenger_pk", passenger).putExtra("booking_pk", bookingId)
                .putExtra("new_booking_status", status);
        new GcmBroadcastReceiver().onReceive(app, message);
        ServiceController<GcmIntentService> service =
                Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        waitFor("message handled", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Creates a booking for the signed-in passenger on the stand-in (as another device would) and returns its id. */
    private String book() {
        Booking request = new Booking();
        request.setPickupAddress(new Address("Dam 1, Amsterdam", new GeoLocation(52.3731, 4.89137)));
        request.setDropoffAddress(new Address("Stationsplein 1, Amsterdam", new GeoLocation(52.37893, 4.90031)));
        request.setPhase(Booking.PHASE.INCOMING);
        String[] id = new String[1];
        // Created with the fleet's company config directly through AccountRequests, bypassing
        // BookingCache. The id is read from the response's booking object once the callback fires.
        AccountRequests.createBooking(FleetManager.getInstance(app).getCompanyConfig(), request, new ApiCallback() {
            @Override
            protected void onResponse(RequestResultEvent event) {
                id[0] = event.response.optJSONObject("booking").optString("id");
            }
        });
        waitFor("booking created", () -> id[0] != null);
        return id[0];
    }

    /** A new app process, before its start-up: the preferences stay, the start-up state and Google services check don't. */
    private void restartApp() throws Exception {
        // The PushManager is unregistered from EventBus before its instance is dropped, so the old
        // object stops receiving events.
        field(AppController.class, "initialized").set(AppController.getInstance(), false);
        EventBus.getDefault().unregister(PushManager.getInstance(app));
        field(PushManager.class, "instance").set(null, null);
        field(DeviceManager.class, "instance").set(null, null);
        field(DeviceManager.class, "gcmRegistrationStarted").set(null, false);
    }

    /** The start-up AppController.onCreate runs (fleet token, fleet configuration, INIT_DONE). */
    private void startUp() throws Exception {
        // Runs AppController's private initialize by reflection on the current application
        // instance.
        Method initialize = AppController.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        initialize.invoke(AppController.getInstance());
    }
}
