/*
 * Keeps one process-wide push handler that registers the device for GCM under the sender id from
 * the fleet's company config, reports registration state, and turns booking status pushes into
 * cache updates and notifications. getInstance builds it once from the application context and
 * subscribes it to the EventBus, so onEvent clears notifications on logout. handlePush acts only
 * while a user is logged in and the push's passenger_pk matches that user. It then records the new
 * status in BookingCache and posts one notification per booking, unless that booking is the app's
 * current booking.
 */
package com.dorsavia.passenger.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.MainActivity;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.util.ErrorLogger;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import nl.bizdrive.android.passenger.R;

import brimedor.EncryptedPreferences;
import brimedor.AppLog;
import brimedor.GcmRegistrar;
import brimedor.SecureStorage;

/**
 * PushManager handles GCM registration and incoming push messages.
 *
 */

public class PushManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PushManager instance = null;

    /**
     * Package-visible so RegistrationCallback can set it; neither that class nor this one sets it
     * back to false.
     */
    boolean registered = false;

    private EncryptedPreferences prefs;

    private String pendingToken = null;

    private Context context = null;

    // singleton pattern, private constructor
    private PushManager(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // activity passed in by a caller.
        this.context = context.getApplicationContext();

        SecureStorage secureStorage = SecureStorage.getInstance(this.context);
        this.prefs = new EncryptedPreferences(this.context, secureStorage, "k");

        // Subscribing here lets onEvent receive AppEvent posts, including LOGOUT.
        EventBus.getDefault().register(this);
    }

    /**
     * Only the first call uses the context argument; later calls return the existing instance
     * whatever context they pass.
     */
    public static PushManager getInstance(Context context) {
        if (PushManager.instance == null) {
            synchronized (PushManager.class) {
                if (PushManager.instance == null) {
                    PushManager.instance = new PushManager(context);
                }
            }
        }
        return PushManager.instance;
    }

    public String getRegistrationId(){
        // Reads the stored registration id for the sender id in the current company config; it
        // does not start a registration.
        return GcmRegistrar.getStoredRegistrationId(
                this.context, FleetManager.getInstance(context).getCompanyConfig().getGcmSenderId());
    }

    /**
     * A positive answer is cached: once a non-empty stored id is found, or RegistrationCallback
     * reports one, later calls skip the lookup. A null or empty id leaves the flag false, so the
     * lookup is repeated on the next call.
     */
    public boolean isRegistered(){
        if(!this.registered){
            String registrationId = GcmRegistrar.getStoredRegistrationId(
                    this.context, FleetManager.getInstance(context).getCompanyConfig().getGcmSenderId());

            if(!TextUtils.isEmpty(registrationId))
                this.registered = true;
        }
        return this.registered;
    }

    /**
     * The outcome goes to RegistrationCallback, which sets registered for a non-empty id and posts
     * GCM_DEVICE_REGISTRATION_DONE.
     */
    public void register(){
        GcmRegistrar.register(this.context,
                FleetManager.getInstance(context).getCompanyConfig().getGcmSenderId(), new RegistrationCallback(this));
    }

    public void onEvent(AppEvent event) {
        AppLog.logDebug("Received AppEvent: " + event.type);

        if (event.type == AppEvent.TYPE.LOGOUT) {
            // if user is logged out then cancel notifications
            NotificationManager nm = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, including the per-booking
            // ones from handlePush.
            nm.cancelAll();
        }
    } // end onEvent

    /**
     * Main handler for push messages received. Records booking status updates in the booking
     * cache for the logged in user and shows a notification for them.
     */
    public void handlePush(Intent msg) {
        PowerManager power = null;
        PowerManager.WakeLock wakeLock = null;
        // The try/finally spans the whole handler, so the wake lock is released on every return
        // path, including the early returns for another user's push and for the current booking.
        try {
            String type = msg.getStringExtra("push_type");
            AppLog.logDebug("GCM push_type: '" + type + "'");

            UserAccountManager accountManager = UserAccountManager.getInstance(context);
            // Pushes are dropped while logged out. The wake lock is taken only for a logged-in
            // user, so otherwise wakeLock stays null and the finally block skips it.
            if (accountManager.getState() == UserAccountManager.STATE.LOGGED_IN) {

                power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on
                // while the push is handled.
                wakeLock = power.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "gcm_wakelock");
                wakeLock.acquire();

                // check if user pk is different from passenger pk in push message
                String userId = accountManager.getAccount().getId();
                String passengerId = msg.getStringExtra("passenger_pk");
                // A push addressed to another passenger is dropped before anything is cached.
                if (!userId.equals(passengerId)) {
                    AppLog.logError("push message belongs to some other user");
                    return;
                }
            } else {
                AppLog.logDebug("GCM push message ignored, user not logged in");
                return;
            } // end if logged in

            // handle booking status update
            if ("booking-status-update".equals(type)) {
                // updated booking pk
                String bookingId = msg.getStringExtra("booking_pk");

                // updated booking status
                String newStatus = msg.getStringExtra("new_booking_status");

                // The cache is updated before the current-booking check, so the current booking's
                // cached status changes too, even though no notification is shown for it.
                AppLog.logDebug("Received a booking status update for " + bookingId + ": " + newStatus);

                // update within booking cache
                BookingCache.getInstance(context).updateStatus(bookingId, newStatus);

                // notify only for bookings other than the current one
                if (bookingId.equals(AppController.getInstance().getCurrentBookingPk()))
                    return;

                // Any exception while building the notification is logged and only the
                // notification is skipped; the cache update above stays in place.
                String tickerText = null, contentText = null, title = null;
                try {
                    // setup notifications
                    Booking.PHASE newPhase = Booking.PHASE.fromString(newStatus);
                    // This localized phase name fills both the ticker text and the content text.
                    String phase = AppController.getInstance().getString(newPhase.getStringResId());
                    Booking booking = BookingCache.getInstance(context).getBookingById(bookingId);

                    tickerText = String.format(Locale.getDefault(),
                            AppController.getInstance().getString(R.string.booking_notifiy_ticker_fmt), phase);

                    // For an uncached booking, the notification gets the new-booking title and no
                    // content text, and fetchBooking is requested. The notification is still
                    // posted in this call.
                    if (booking == null) {
                        // booking not cached yet
                        title = AppController.getInstance().getString(R.string.new_booking_dialog_title);
                        BookingCache.getInstance(context).fetchBooking(bookingId);
                    } else {
                        contentText = String.format(Locale.getDefault(),
                                AppController.getInstance().getString(R.string.booking_notifiy_info_fmt),
                                booking.getReference(), phase);

                        title = AppController.getInstance().getString(R.string.booking_notifiy_title);
                    }

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("m_book_id", bookingId);
                    // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front with
                    // the booking extra instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code bookingId.hashCode() gives each booking its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
                    // one with the same code.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, bookingId.hashCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(title);

                    if (contentText != null)
                        builder.setContentText(contentText);

                    builder.setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setTicker(tickerText);

                    NotificationManager nm = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The pair of tag bookingId and id 24 identifies one notification per booking,
                    // so a new status replaces that booking's earlier notification instead of
                    // adding another.
                    nm.cancel(bookingId, 24); // cancel any previous notification for this booking
                    nm.notify(bookingId, 24, builder.build());

                } catch (Exception e) {
                    AppLog.logError("failed in creating a notification");
                    ErrorLogger.logException(e, "failed in creating a notification");
                }
            } else {
                // Push types other than booking-status-update are only logged.
                AppLog.logDebug("unsupported message type ignored, type = " + type);
            } // end if message type
        }
        finally {
            // make sure to release wakelock
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    } // end handlePush
}
