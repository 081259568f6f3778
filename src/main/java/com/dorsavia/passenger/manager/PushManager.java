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
    private static volatile PushManager instance = null;

    boolean registered = false;

    private EncryptedPreferences storage;

    private String pendingToken = null;

    private Context context = null;

    // singleton pattern, private constructor
    private PushManager(Context context) {
        this.context = context.getApplicationContext();

        SecureStorage s = SecureStorage.getInstance(this.context);
        this.storage = new EncryptedPreferences(this.context, s, "k");

        EventBus.getDefault().register(this);
    }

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
        return GcmRegistrar.getStoredRegistrationId(
                this.context, FleetManager.getInstance(context).getCompanyConfig().getGcmSenderId());
    }

    public boolean isRegistered(){
        if(!this.registered){
            String sid = GcmRegistrar.getStoredRegistrationId(
                    this.context, FleetManager.getInstance(context).getCompanyConfig().getGcmSenderId());

            if(!TextUtils.isEmpty(sid))
                this.registered = true;
        }
        return this.registered;
    }

    public void register(){
        final PushManager owner = this;

        RegistrationCallback fr = new RegistrationCallback(owner);

        GcmRegistrar.register(this.context,
                FleetManager.getInstance(context).getCompanyConfig().getGcmSenderId(), fr);
    }

    public void onEvent(AppEvent event) {
        AppLog.logDebug("Received AppEvent: " + event.type);

        if (event.type == AppEvent.TYPE.LOGOUT) {
            // if user is logged out then cancel notifications
            NotificationManager nm = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
    } // end onEvent

    /**
     * Main handler for push messages received. Records booking status updates in the booking
     * cache for the logged in user and shows a notification for them.
     */
    public void handlePush(Intent msg) {
        PowerManager power = null;
        PowerManager.WakeLock gcm_wakelock = null;
        try {
            String type = msg.getStringExtra("push_type");
            AppLog.logDebug("GCM push_type: '" + type + "'");

            UserAccountManager um = UserAccountManager.getInstance(context);
            if (um.getState() == UserAccountManager.STATE.LOGGED_IN) {

                power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                gcm_wakelock = power.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "gcm_wakelock");
                gcm_wakelock.acquire();

                // check if user pk is different from passenger pk in push message
                String upk = um.getAccount().getId();
                String pp = msg.getStringExtra("passenger_pk");
                if (!upk.equals(pp)) {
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
                String mbpk = msg.getStringExtra("booking_pk");

                // updated booking status
                String nstat = msg.getStringExtra("new_booking_status");

                AppLog.logDebug("Received a booking status update for " + mbpk + ": " + nstat);

                // update within booking cache
                BookingCache bc = BookingCache.getInstance(context);
                bc.updateStatus(mbpk, nstat);

                // notify only for bookings other than the current one
                if (mbpk.equals(AppController.getInstance().getCurrentBookingPk()))
                    return;

                String tickerstr = null, notifystr = null, titlestr = null;
                try {
                    // setup notifications
                    Booking.PHASE pi = Booking.PHASE.fromString(nstat);
                    String phase = AppController.getInstance().getString(pi.getStringResId());
                    Booking bi = BookingCache.getInstance(context).getBookingById(mbpk);

                    tickerstr = String.format(Locale.getDefault(),
                            AppController.getInstance().getString(R.string.booking_notifiy_ticker_fmt), phase);

                    if (bi == null) {
                        // booking not cached yet
                        titlestr = AppController.getInstance().getString(R.string.new_booking_dialog_title);
                        BookingCache.getInstance(context).fetchBooking(mbpk);
                    } else {
                        String trip = String.format(Locale.getDefault(),
                                AppController.getInstance().getString(R.string.booking_notifiy_info_fmt),
                                bi.getReference(), phase);

                        titlestr = AppController.getInstance().getString(R.string.booking_notifiy_title);

                        notifystr = trip;
                    }

                    Intent ti = new Intent(context, MainActivity.class);
                    ti.putExtra("m_book_id", mbpk);
                    ti.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pi2 = PendingIntent.getActivity(context, mbpk.hashCode(), ti,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder bi2 = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(titlestr);

                    if (notifystr != null)
                        bi2.setContentText(notifystr);

                    bi2.setContentIntent(pi2)
                            .setAutoCancel(true)
                            .setTicker(tickerstr);

                    NotificationManager nm = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(mbpk, 24); // cancel any previous notification for this booking
                    nm.notify(mbpk, 24, bi2.build());

                } catch (Exception e) {
                    AppLog.logError("failed in creating a notification");
                    ErrorLogger.logException(e, "failed in creating a notification");
                }
            } else {
                AppLog.logDebug("unsupported message type ignored, type = " + type);
            } // end if message type
        }
        finally {
            // make sure to release wakelock
            if (gcm_wakelock != null && gcm_wakelock.isHeld())
                gcm_wakelock.release();
        }
    } // end handlePush
}
