package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.BookingEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.AlertMessage;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.storage.BookingStore;
import com.dorsavia.passenger.util.ErrorLogger;

import de.greenrobot.event.EventBus;

import java.util.Set;

import nl.bizdrive.android.passenger.R;

import org.json.JSONException;
import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.EncryptedPreferences;
import brimedor.SecureStorage;

/**
 * Holds the user's draft booking (in memory and in the encrypted preferences) and the bookings (in the
 * BookingStore), and sends, fetches and updates bookings.
 */
public class BookingCache {
    private static final String KEY_DRAFT = "draft_booking";
    private static final String KEY_STORE = "booking_store_key";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile BookingCache instance = null;

    private final Context context;
    private final EncryptedPreferences prefs;
    private final BookingStore store;
    private Booking draft;

    public static BookingCache getInstance(Context context) {
        if (instance == null) {
            synchronized (BookingCache.class) {
                if (instance == null) {
                    instance = new BookingCache(context);
                }
            }
        }
        return instance;
    }

    private BookingCache(Context context) {
        // The application context is kept so the singleton holds no Activity.
        this.context = context.getApplicationContext();
        SecureStorage storage = SecureStorage.getInstance(this.context);
        prefs = new EncryptedPreferences(this.context, storage, "b");
        // The store's key is made once and then kept under KEY_STORE in these "b" preferences, so
        // later starts open the store with the same key.
        store = BookingStore.getInstance(this.context, FleetManager.storeKey(prefs, storage, KEY_STORE));
    }

    /** @return the draft booking, never null */
    public synchronized Booking getDraftBooking() {
        // Loaded lazily. A missing, empty or unreadable saved draft is logged and replaced by a
        // new empty Booking, so callers never get null.
        if (draft == null) {
            String saved = prefs.getString(KEY_DRAFT, null);
            try {
                draft = TextUtils.isEmpty(saved) ? null : Booking.fromJson(new JSONObject(saved));
            } catch (JSONException e) {
                ErrorLogger.log(e, "persisted draft booking unreadable");
            }
            if (draft == null) {
                draft = new Booking();
            }
        }
        return draft;
    }

    /** Keeps the booking as the draft and posts DRAFT_BOOKING_UPDATED. */
    public void saveBooking(Booking booking) {
        // The lock makes the field and the preference change together. commit writes before
        // returning.
        synchronized (this) {
            draft = booking;
            prefs.newEditor().putString(KEY_DRAFT,
                    booking.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString()).commit();
        }
        // Posted after the lock is released, so subscribers don't run while holding this monitor.
        EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.DRAFT_BOOKING_UPDATED));
    }

    /**
     * Sends the booking request. When it is done, posts BookingEvent NEW with the new booking's id (and starts a
     * new draft), or shows the server's message and posts BookingEvent ERROR; both with the request id.
     *
     * @return the request id, -1 if the request could not be made
     */
    public int addBooking(Booking request) {
        // A RuntimeException while building the request returns -1 and posts no BookingEvent.
        // Callers must handle -1 themselves.
        try {
            return AccountRequests.createBooking(FleetManager.getInstance(context).getCompanyConfig(), request,
                    new ApiCallback() {
                        @Override
                        protected void onResponse(RequestResultEvent event) {
                            onBookingCreated(event);
                        }
                    });
        } catch (RuntimeException e) {
            ErrorLogger.logException(e, "booking request failed");
            return -1;
        }
    }

    void onBookingCreated(RequestResultEvent event) {
        // An error, a response without a "booking" object, or a failed upsert all take the error
        // branch.
        JSONObject json = event.isError() ? null : event.response.optJSONObject("booking");
        if (json != null && store.upsertFromJson(json)) {
            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.NEW, Booking.getIdFromJson(json),
                    event.requestId));
            // Only a stored new booking resets the draft. This posts DRAFT_BOOKING_UPDATED after
            // the NEW event.
            saveBooking(new Booking());
        } else {
            AppController app = AppController.getInstance();
            app.showAlert(new AlertMessage(app.getString(R.string.dialog_error_title),
                    event.getErrorTextOr(app.getString(R.string.msg_unknown_error_body)), true, 7000,
                    event.requestId));
            // The cast picks the constructor taking a Set of ids; a bare null would be ambiguous
            // between the overloads.
            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.ERROR, (Set) null, event.requestId));
        }
    }

    /**
     * Fetches the booking and stores it; posts BookingEvent NEW (not stored before) or UPDATED with the request
     * id.
     *
     * @return the request id
     */
    public int fetchBooking(final String bookingId) {
        return AccountRequests.fetchBooking(FleetManager.getInstance(context).getCompanyConfig(), bookingId,
                new ApiCallback() {
                    @Override
                    protected void onResponse(RequestResultEvent event) {
                        JSONObject json = event.isError() ? null : event.response.optJSONObject("booking");
                        // Checked before the upsert, so NEW or UPDATED reflects whether the
                        // booking was stored before this response.
                        boolean known = store.getById(bookingId) != null;
                        if (json != null && store.upsertFromJson(json)) {
                            EventBus.getDefault().post(new BookingEvent(
                                    known ? BookingEvent.TYPE.UPDATED : BookingEvent.TYPE.NEW, bookingId,
                                    event.requestId));
                        } else {
                            // A failed fetch posts no BookingEvent, so nothing arrives for this
                            // request id.
                            AppLog.logWarning("fetching booking " + bookingId + " failed: " + event.statusCode);
                        }
                    }
                });
    }

    /** Sets the status (a Booking.PHASE name, any case) of the stored booking and posts BookingEvent UPDATED. */
    public void updateStatus(String bookingId, String status) {
        Booking booking = store.getById(bookingId);
        if (booking == null) {
            AppLog.logInfo("status of an unknown booking: " + bookingId);
            return;
        }
        try {
            // The JSON has no id, so updateFromJson never rejects it. An unknown status gives a
            // null phase, and the modification time becomes now.
            booking.updateFromJson(new JSONObject().put("status", status), System.currentTimeMillis());
        } catch (JSONException e) {
            ErrorLogger.log(e, "invalid status");
            return;
        }
        updateBooking(booking);
    }

    /** @return the stored booking, null if it is not stored */
    public Booking getBookingById(String bookingId) {
        return store.getById(bookingId);
    }

    /**
     * Stores the booking and posts BookingEvent UPDATED.
     *
     * @return true if it was stored
     */
    public boolean updateBooking(Booking booking) {
        boolean saved = store.save(booking);
        if (saved) {
            // -1 because this update belongs to no request.
            EventBus.getDefault().post(new BookingEvent(BookingEvent.TYPE.UPDATED, booking.getBookingId(), -1));
        }
        return saved;
    }

    /** Drops the draft and every stored booking. */
    public void clear() {
        // The store is cleared outside the lock. Only the draft field and its preference are
        // guarded together.
        store.clear();
        synchronized (this) {
            draft = null;
            prefs.newEditor().remove(KEY_DRAFT).commit();
        }
    }
}
