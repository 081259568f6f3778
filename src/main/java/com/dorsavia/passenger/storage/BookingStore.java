package com.dorsavia.passenger.storage;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.util.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;

import brimedor.AppLog;

/**
 * This class is a Singleton.
 * Booking objects are serialized, encrypted,  and stored in a database and are uniquely identified
 * by combination of bookingId + lastModifiedTs.
 *
 * All public methods can be called from the background thread.
 */
public class BookingStore {

    /**
     * single instance per application.
     */
    private static volatile BookingStore instance = null;
    /**
     * This object is both the open database and the lock for every map access. Only openDatabase
     * assigns it, and only from the constructor.
     */
    private DB database;
    /**
     * Keys are Fun.Tuple2(bookingId, lastModifiedTs) and values are booking JSON strings. Keys
     * sort by id and then by timestamp, so all entries for one id sit next to each other.
     */
    private ConcurrentNavigableMap bookings;
    Context context = null;

    private BookingStore(Context context, String privateKey) {
        this.context = context;
        openDatabase(privateKey);
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static BookingStore getInstance(Context context, String privateKey) {
        // This is double-checked locking, and the volatile field makes the fully built store
        // visible to other threads. Once the store exists, later calls ignore their context and
        // privateKey. If the constructor throws, instance stays null and the next call tries
        // again.
        if (instance == null) {
            synchronized (BookingStore.class) {
                if (instance == null) {
                    instance = new BookingStore(context, privateKey);
                }
            }
        }
        return instance;
    }

    private void openDatabase(String privateKey) {
        File appDir = context.getDir("a", Context.MODE_PRIVATE);

        // check that internal directory is created
        // we should not be here in illegal state, this is sanity check
        if (appDir.exists() && appDir.isFile()) {
            AppLog.logError("invalid state, cannot recover");
            throw new IllegalStateException("Internal file structure corrupted.");
        }

        // mkdirs runs only when the directory is missing. If it fails there is nowhere to put the
        // database, so the store cannot be built.
        if (!appDir.exists() && !appDir.mkdirs()) {
            AppLog.logError("cannot create a directory, cannot recover");
            throw new IllegalStateException("Cannot create directory.");
        }

        File dbFile = new File(appDir, "c");

        // if the existing file cannot be opened with this secret, delete it and create an empty database
        try {
            // A wrong privateKey or a damaged file makes this call throw. The catch below turns
            // that into the recreate path.
            database = DBMaker.newFileDB(dbFile).encryptionEnable(privateKey).checksumEnable().snapshotEnable().closeOnJvmShutdown().cacheLRUEnable().make();
        } catch (Exception e) {
            AppLog.logError("app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            ErrorLogger.report(e, "app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            database = null;
        }

        if (database == null) {
            // Deleting the file discards every stored booking, so the retry starts from an empty
            // database. The second make has no catch, so a failure there leaves the constructor
            // and getInstance.
            DatabaseFiles.delete(dbFile);
            database = DBMaker.newFileDB(new File(appDir, "c")).encryptionEnable(privateKey).checksumEnable().snapshotEnable().closeOnJvmShutdown().cacheLRUEnable().make();
            AppLog.logInfo("new empty db created successfully");
        }

        // The map is created if it does not exist yet. Every booking lives in this one map.
        bookings = database.getTreeMap("a");

    }   // end openDatabase()

    /**
     * makes database key from bookingId and lastModifiedTs,
     * used by insert and update methods.
     */
    private static Fun.Tuple2 bookingKey(Booking booking) {
        return makeKey(booking.getBookingId(), booking.getLastModifiedTs());
    }

    /**
     * Worked example: ("B7", 42L) becomes the key (B7, 42). A timestamp of 0 is accepted.
     */
    private static Fun.Tuple2 makeKey(String bookingId, Long lastModifiedTs) {
        // A null or empty id, a null timestamp, or a negative timestamp throws. Every caller in
        // this class catches it and returns false.
        if (bookingId == null || bookingId.length() == 0 || lastModifiedTs == null || lastModifiedTs < 0) {
            AppLog.logError("Invalid booking object, bookingId=" + bookingId + "lastModifiedTs=" + lastModifiedTs);
            throw new IllegalArgumentException("invalid parameter");
        }

        return Fun.t2(bookingId, lastModifiedTs);

    }

    /**
     * updates the stored booking from the json,
     * or inserts a new booking if none is stored with that id.
     *
     * @return true if upsert operation succeeded,
     *         false if upsert operation failed.
     */
    public boolean upsertFromJson(JSONObject json) {

        boolean actionSucceeded = false;
        if (json == null) {
            AppLog.logError("invalid parameter");
            return actionSucceeded;
        }

        String bookingId = Booking.getIdFromJson(json);
        if (bookingId == null) {
            AppLog.logDebug("invalid json");
            return actionSucceeded;
        }

        Booking booking;

        try {
            // first, try to get the already stored booking, otherwise create it from the json.
            synchronized (database) {
                // The lookup and the save share one lock, so two upserts for the same id cannot
                // interleave. Java monitors are reentrant, so the nested synchronized blocks in
                // getById and save do not deadlock.
                booking = getById(bookingId);
                if (booking != null) {
                    // save runs only when updateFromJson returns true. If the update reports no
                    // change, the result is false and nothing is written.
                    if (booking.updateFromJson(json, System.currentTimeMillis()) && save(booking)) {
                        // booking updated
                        actionSucceeded = true;
                    }
                } else {
                    // fromJson may return null. In that case nothing is saved and false is
                    // returned.
                    booking = Booking.fromJson(json);
                    if (booking != null) {
                        if (save(booking)) {
                            actionSucceeded = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends here, including the IllegalArgumentException from makeKey, and
            // the method reports false.
            AppLog.logError("operation failed, e = " + e.getMessage());
        }
        return actionSucceeded;

    }

    /**
     * saves booking, if exists, updates,
     * if not exists, inserts.
     *
     * @param booking
     * @return true if save operation succeed,
     *         false if save operation failed.
     */
    public boolean save(Booking booking) {
        boolean actionSucceeded = false;
        try {
            synchronized (database) {
                // The key is built before the remove so that an invalid booking throws before any
                // stored entry is deleted.
                Fun.Tuple2 key = bookingKey(booking);
                String serialized = booking.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE).toString();
                // This removes every entry for this id whatever its timestamp, so a new
                // lastModifiedTs replaces the old entry instead of adding a second one. remove
                // commits on its own. If put or commit then throws, the old entries are already
                // gone and false is returned.
                remove(booking.getBookingId());    // first try remove
                bookings.put(key, serialized);
                database.commit();
            }
            actionSucceeded = true;
        } catch (Exception e) {
            AppLog.logError("operation failed, e = " + e.getMessage());
        }
        return actionSucceeded;
    }

    /**
     * get stored booking by id,
     * if more than one booking with same id is found, the first one is used.
     *
     * @param bookingId booking id, should not be null and empty.
     * @return Booking if booking found, otherwise, null.
     */
    public Booking getById(String bookingId) {

        if (TextUtils.isEmpty(bookingId)) {
            // cannot get booking without bookingId.
            return null;
        }

        String persistedSerializedString;
        synchronized (database) {
            // Tuple2 compares by id and then by timestamp. subMap excludes its upper bound, so an
            // entry whose timestamp is exactly Long.MAX_VALUE falls outside this range.
            Map<Fun.Tuple2, String> rangeMap = bookings.subMap(Fun.t2(bookingId, Long.MIN_VALUE), Fun.t2(bookingId, Long.MAX_VALUE));
            persistedSerializedString = null;
            if (rangeMap != null && !rangeMap.isEmpty()) {
                if (rangeMap.size() > 1) {
                    // should have single object per bookingId
                    AppLog.logError("database corrupted, should have only single object per id, found " + rangeMap.size());
                }
                // just take the first element
                for (Object key : rangeMap.keySet()) {
                    // Keys iterate in ascending order, so this takes the entry with the smallest
                    // lastModifiedTs.
                    persistedSerializedString = (String)bookings.get((Fun.Tuple2)key);
                    break;
                }
            }
        }

        Booking booking;
        if (persistedSerializedString == null) {
            booking = null;
            AppLog.logInfo("booking not found with id " + bookingId);
        } else {
            try {
                JSONObject json = new JSONObject(persistedSerializedString);
                // fromJson may return null, and the caller then gets null as if nothing were
                // found.
                booking = Booking.fromJson(json);
            } catch (JSONException e) {
                AppLog.logError("failed in de-serialization");
                ErrorLogger.report(e, "failed in de-serialization");
                booking = null;
            }
        }
        return booking;
    }

    /**
     * get all bookings.
     *
     * @return list of stored bookings, DRAFT bookings and unreadable entries are left out.
     */
    public List getAll() {
        AppLog.logDebug("[BOOKING DB] getAll() called");
        Collection<String> serializedBookings;
        List bookList = new ArrayList();

        synchronized (database) {
            // values() is a view of the map, and it is read after the lock is released.
            serializedBookings = this.bookings.values();
        }
        if (serializedBookings != null) {
            for (String serializedBooking : serializedBookings) {

                Booking booking;
                if (serializedBooking != null) {
                    try {
                        booking = Booking.fromJson(new JSONObject(serializedBooking));
                    } catch (JSONException e) {
                        AppLog.logException("[BOOKING DB] failed in de-serialization", e);
                        booking = null;
                    }
                } else {
                    booking = null;
                }

                // handle the exceptional case (data corrupted)
                // do not want to send DRAFT booking
                if (booking == null || booking.getPhase() == null || booking.getPhase().equals(Booking.PHASE.DRAFT)) {
                    continue;
                }
                bookList.add(booking);
            }
        }
        return bookList;
    }

    /**
     * Remove all bookings with given bookingId from the database.
     *
     * @param bookingId reference to the booking which should be removed.
     * @return true if bookings removed from the database.
     */
    public boolean remove(String bookingId) {
        boolean removed = false;

        synchronized (database) {
            Map<Fun.Tuple2, String> subMap = bookings.subMap(Fun.t2(bookingId, Long.MIN_VALUE), Fun.t2(bookingId, Long.MAX_VALUE));
            if (subMap != null && !subMap.isEmpty()) {
                // should have single object per bookingId
                if (subMap.size() > 1) {
                    AppLog.logError("database corrupted, should have only single object per id, found " + subMap.size());
                }
                for (Object key : subMap.keySet()) {
                    Object serializeBooking = bookings.remove((Fun.Tuple2)key);
                    // This becomes true if at least one entry for the id was actually removed.
                    removed = removed || (serializeBooking != null);
                }
                // The commit happens only when something matched. With no match the database is
                // left untouched.
                database.commit();
            }
        }
        if (!removed) {
            AppLog.logInfo("failed in removing booking with id " + bookingId + ", possibly already removed");
        }
        return removed;
    }   // end remove

    /**
     * clears all bookings from the database.
     */
    public void clear() {
        AppLog.logDebug("");
        synchronized (database) {
            // drop the map, then commit and compact to get rid of its data.
            database.delete("a");
            database.commit();
            /* reinit */
            bookings = database.getTreeMap("a");
            database.commit();
            database.compact();
        }
    }

}   // end class BookingStore
