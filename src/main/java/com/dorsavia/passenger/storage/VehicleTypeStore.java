package com.dorsavia.passenger.storage;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.model.VehicleType;
import com.dorsavia.passenger.util.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;

import brimedor.AppLog;

/**
 * This class is a Singleton.
 * VehicleType objects are serialized, encrypted,  and stored in a database and are uniquely identified
 * by the vehicle type id.
 *
 * All public methods can be called from the background thread.
 */
public class VehicleTypeStore {

    /**
     * single instance per application.
     */
    private static volatile VehicleTypeStore instance = null;
    /**
     * This object is both the open database and the lock for vehicle type access.
     */
    private DB database;
    /**
     * Keys are vehicle type id strings and values are vehicle type JSON strings, kept in id order.
     */
    private BTreeMap vehicleTypes;
    Context context = null;

    private VehicleTypeStore(Context context, String privateKey) {
        this.context = context.getApplicationContext();
        openDatabase(privateKey);
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static VehicleTypeStore getInstance(Context context, String privateKey) {
        // This is double-checked locking on the volatile instance. After the first call, later
        // context and privateKey arguments are ignored.
        if (instance == null) {
            synchronized (VehicleTypeStore.class) {
                if (instance == null) {
                    instance = new VehicleTypeStore(context, privateKey);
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

        if (!appDir.exists() && !appDir.mkdirs()) {
            AppLog.logError("cannot create a directory, cannot recover");
            throw new IllegalStateException("Cannot create directory.");
        }

        File dbFile = new File(appDir, "d");

        // if the existing file cannot be opened with this secret, delete it and create an empty database
        try {
            // A wrong privateKey or a damaged file makes this call throw. The catch below then
            // recreates the database.
            database = DBMaker.newFileDB(dbFile).encryptionEnable(privateKey).checksumEnable().snapshotEnable().closeOnJvmShutdown().cacheLRUEnable().make();
        } catch (Exception e) {
            AppLog.logError("app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            ErrorLogger.report(e, "app files corrupted, cannot use previous db with current secret, trying db file deletion...");
            database = null;
        }

        if (database == null) {
            // Deleting the file discards every stored vehicle type. A failure in the second make
            // is not caught.
            DatabaseFiles.delete(dbFile);
            database = DBMaker.newFileDB(new File(appDir, "d")).encryptionEnable(privateKey).checksumEnable().snapshotEnable().closeOnJvmShutdown().cacheLRUEnable().make();
            AppLog.logInfo("new empty db created successfully");
        }

        vehicleTypes = database.getTreeMap("a");

    }   // end openDatabase()

    /**
     * updates the stored vehicle type from the json,
     * or inserts a new vehicle type if none is stored with that id.
     *
     * @return true if upsert operation succeeded,
     *         false if upsert operation failed.
     */
    public boolean upsertFromJson(JSONObject json) {

        VehicleType vehicle;
        boolean actionSucceeded = false;

        if (json == null) {
            AppLog.logError("invalid parameter");
            return actionSucceeded;
        }

        String vehicleId = VehicleType.getIdFromJson(json);
        if (vehicleId == null) {
            AppLog.logDebug("invalid json");
            return actionSucceeded;
        }

        try {
            // first, try to get the already stored vehicle type, otherwise create it from the json.
            synchronized (database) {
                vehicle = getById(vehicleId);
                if (vehicle != null) {
                    // save runs only when updateFromJson reports a change. Otherwise false is
                    // returned and nothing is written.
                    if (vehicle.updateFromJson(json) && save(vehicle)) {
                        // vehicle type updated
                        actionSucceeded = true;
                    }
                } else {
                    vehicle = VehicleType.fromJson(json);
                    if (vehicle != null) {
                        if (save(vehicle)) {
                            actionSucceeded = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError("operation failed, e = " + e.getMessage());
        }

        return actionSucceeded;

    }

    /**
     * saves vehicle type, if exists, updates,
     * if not exists, inserts.
     *
     * @param vehicleType
     * @return true if save operation succeed,
     *         false if save operation failed.
     */
    public boolean save(VehicleType vehicleType) {
        boolean actionSucceeded = false;
        try {
            synchronized (database) {
                // The remove and the put become durable together at the single commit below.
                vehicleTypes.remove(vehicleType.getId());    // first try remove
                vehicleTypes.put(vehicleType.getId(), vehicleType.toJson().toString());
                database.commit();
            }
            actionSucceeded = true;
        } catch (Exception e) {
            AppLog.logError("operation failed, e = " + e.getMessage());
        }
        return actionSucceeded;
    }

    /**
     * @param id
     * @return stored vehicle type with the given id, or null.
     */
    public VehicleType getById(String id) {

        VehicleType vehicle;
        // An empty or null id returns null without touching the map.
        if (TextUtils.isEmpty(id)) {
            AppLog.logError("invalid input");
            return null;
        }
        String persistedSerializedString;
        synchronized (database) {
            persistedSerializedString = (String) vehicleTypes.get(id);
        }
        if (persistedSerializedString == null) {
            vehicle = null;
            AppLog.logInfo("vehicleType not found with id " + id);
        } else {
            try {
                JSONObject json = new JSONObject(persistedSerializedString);
                vehicle = VehicleType.fromJson(json);
            } catch (JSONException e) {
                AppLog.logError("failed in de-serialization");
                ErrorLogger.report(e, "failed in de-serialization");
                vehicle = null;
            }
        }
        return vehicle;
    }

    /**
     * @param id
     * @return true if a vehicle type with the given id is stored.
     */
    public boolean contains(String id) {
        synchronized (database) {
            // This is only a key check and does not parse the stored JSON.
            return vehicleTypes.containsKey(id);
        }
    }

    /**
     * get the first active vehicle type.
     *
     * @return active vehicle type, or null if there is none.
     */
    public VehicleType getActive() {

        // This runs without the lock. getAll takes the lock itself.
        if (vehicleTypes == null || vehicleTypes.isEmpty()) {
            return null;
        } else {
            List<VehicleType> list = getAll();
            VehicleType defVeh=null;
            // Returns the first active type in id order. Unreadable entries are skipped, and the
            // result is null if none is active.
            for (VehicleType v : list) {
                if (v.isActive()) {
                    defVeh = v;
                    break;
                }
            }
            return defVeh;
        }
    }

    /**
     * get the vehicle type with the first key.
     *
     * @return first vehicle type, or null if nothing in database.
     */
    public VehicleType getFirst() {

        VehicleType vehicle = null;

        synchronized (database) {
            if (vehicleTypes != null && !vehicleTypes.isEmpty()) {
                // firstKey is the smallest id. getById takes the same lock again, which is allowed
                // because monitors are reentrant.
                String firstId = (String)vehicleTypes.firstKey();
                vehicle = getById(firstId);
            }
        }
        return vehicle;
    }

    /**
     * get all vehicles.
     *
     * @return list of vehicles (zero-size list if nothing in database).
     */
    public List<VehicleType> getAll() {

        Collection serializedVehicles;
        List<VehicleType> vehicleTypeList = new ArrayList<VehicleType>();
        synchronized (database) {
            // values() is a view of the map, and it is iterated after the lock is released.
            serializedVehicles = this.vehicleTypes.values();
        }

        VehicleType vehicle;
        if (serializedVehicles != null) {
            for (Object serializedVehicle : serializedVehicles) {
                try {
                    JSONObject json = new JSONObject((String) serializedVehicle);
                    vehicle = VehicleType.fromJson(json);
                } catch (JSONException e) {
                    // The raw stored JSON goes into the log message so that an unreadable entry
                    // can be identified.
                    String message = "wasn't able to restore persisted vehicle from the json: " + serializedVehicle;
                    AppLog.logError(message);
                    ErrorLogger.report(e, message);
                    vehicle = null;
                }
                if (vehicle != null) {
                    vehicleTypeList.add(vehicle);
                }
            }
        }

        return vehicleTypeList;
    }

    /**
     * clears all vehicle types from the database.
     */
    public void clear() {
        AppLog.logDebug("");
        synchronized (database) {
            // drop the map, then commit and compact to get rid of its data.
            database.delete("a");
            database.commit();
            /* reinit */
            vehicleTypes = database.getTreeMap("a");
            database.commit();
            database.compact();
        }
    }

    /**
     * get number of persisted objects.
     *
     * @return number of stored vehicle types, or -1 if the database is not open.
     */
    public int size() {
        // This runs without the lock. The value -1 means the store is not open, which differs from
        // 0, an open but empty store.
        return ((database != null && vehicleTypes != null) ? vehicleTypes.size() : -1);
    }

}   // end class VehicleTypeStore
