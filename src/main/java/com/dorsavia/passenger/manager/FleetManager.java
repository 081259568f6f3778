package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.VehicleType;
import com.dorsavia.passenger.network.AccountRequests;
import com.dorsavia.passenger.network.ApiCallback;
import com.dorsavia.passenger.storage.VehicleTypeStore;
import com.dorsavia.passenger.util.ErrorLogger;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brimedor.AppLog;
import brimedor.EncryptedPreferences;
import brimedor.SecureStorage;

/**
 * Holds the fleet data: the fleet access token, the fleet configuration (kept in memory and in the encrypted
 * preferences, so that a restart has it) and the vehicle types (kept in the VehicleTypeStore).
 */
public class FleetManager {
    private static final String KEY_CONFIG = "fleet_config";
    private static final String KEY_STORE = "fleet_store_key";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile FleetManager instance = null;

    private final EncryptedPreferences prefs;
    private final VehicleTypeStore vehicleTypes;
    private CompanyConfig config;
    private String lastVehicleTypes;
    private volatile String fleetToken;

    public static FleetManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FleetManager.class) {
                if (instance == null) {
                    instance = new FleetManager(context);
                }
            }
        }
        return instance;
    }

    private FleetManager(Context context) {
        Context app = context.getApplicationContext();
        SecureStorage storage = SecureStorage.getInstance(app);
        prefs = new EncryptedPreferences(app, storage, "f");
        vehicleTypes = VehicleTypeStore.getInstance(app, storeKey(prefs, storage, KEY_STORE));
        // An unreadable saved config is only logged. config stays null, so hasCompanyConfig is
        // false and the defaults are used until a refresh stores one.
        String saved = prefs.getString(KEY_CONFIG, null);
        if (!TextUtils.isEmpty(saved)) {
            try {
                config = CompanyConfig.fromJson(new JSONObject(saved));
            } catch (JSONException e) {
                ErrorLogger.log(e, "persisted fleet config unreadable");
            }
        }
    }

    /** @return the encryption key kept under the preference key, made on first use */
    static String storeKey(EncryptedPreferences prefs, SecureStorage storage, String prefKey) {
        // Made only when none is kept yet, then reused on every later start, so the store always
        // opens with the same key.
        String key = prefs.getString(prefKey, null);
        if (TextUtils.isEmpty(key)) {
            key = storage.randomString(32);
            prefs.newEditor().putString(prefKey, key).commit();
        }
        return key;
    }

    public String getFleetToken() {
        return fleetToken;
    }

    public void setFleetToken(String token) {
        fleetToken = token;
    }

    /** @return true once a configuration was fetched (now or in an earlier run) */
    public synchronized boolean hasCompanyConfig() {
        return config != null;
    }

    /** @return the fleet configuration; the defaults while none was fetched yet */
    public synchronized CompanyConfig getCompanyConfig() {
        // Defaults are built anew on every call and not kept, so changes made to the returned
        // object are lost.
        return config != null ? config : CompanyConfig.fromJson(new JSONObject());
    }

    /** Fetches the fleet configuration and the vehicle types; posts the events only for changed data. */
    public void refresh() {
        refresh(null);
    }

    /**
     * Fetches the fleet configuration, then the vehicle types.
     *
     * @param after called with the result of the configuration request once it is stored, may be null
     */
    public void refresh(final ApiCallback after) {
        AccountRequests.requestFleetConfig(new ApiCallback() {
            @Override
            protected void onResponse(RequestResultEvent event) {
                JSONObject json = event.isError() ? null : event.response.optJSONObject("config");
                if (json != null) {
                    // The config is stored before the vehicle types are requested. The types are
                    // fetched only after a successful config request, and their event is posted
                    // only if they changed.
                    setCompanyConfig(json);
                    fetchVehicleTypes(new VehicleTypesCallback(FleetManager.this, false));
                } else {
                    AppLog.logWarning("fleet config request failed, status " + event.statusCode);
                }
                // Called for failed requests too, after the config (if any) is stored and the
                // vehicle types request is sent.
                if (after != null) {
                    after.onRequestResult(event);
                }
            }
        });
    }

    private synchronized void setCompanyConfig(JSONObject json) {
        // Change detection compares JSON text, so only an exact text match skips storing and the
        // FLEET_DATA_UPDATED event.
        if (config == null || !config.toJson().toString().equals(json.toString())) {
            config = CompanyConfig.fromJson(json);
            prefs.newEditor().putString(KEY_CONFIG, json.toString()).commit();
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_DATA_UPDATED));
        }
    }

    /**
     * Fetches the vehicle types and stores them.
     *
     * @param callback null to post FLEET_VEHICLE_TYPES_UPDATED when the request is done
     */
    public void fetchVehicleTypes(VehicleTypesCallback callback) {
        // A null callback means a caller is waiting, so the event is posted even when nothing
        // changed or the request failed.
        AccountRequests.requestVehicleTypes(callback != null ? callback : new VehicleTypesCallback(this, true));
    }

    /**
     * Replaces the stored vehicle types.
     *
     * @return true if they differ from the ones stored before (since start)
     */
    synchronized boolean storeVehicleTypes(JSONArray types) {
        // lastVehicleTypes lives only in memory. The first response after a start always replaces
        // the store and counts as a change.
        String json = types.toString();
        if (json.equals(lastVehicleTypes)) {
            return false;
        }
        lastVehicleTypes = json;
        // Cleared first, so types the server no longer lists disappear.
        vehicleTypes.clear();
        for (int i = 0; i < types.length(); i++) {
            // Entries that can't be stored, such as non-objects, are skipped with a warning. The
            // method still reports a change.
            if (!vehicleTypes.upsertFromJson(types.optJSONObject(i))) {
                AppLog.logWarning("vehicle type ignored: " + types.opt(i));
            }
        }
        return true;
    }

    public Integer getMaxPassengers() {
        return getCompanyConfig().getMaxPassengers();
    }

    public Integer getMaxLuggage() {
        return getCompanyConfig().getMaxLuggage();
    }

    /** @return the fleet's default passenger count, else its minimum */
    public Integer getDefaultPassengers() {
        CompanyConfig fleet = getCompanyConfig();
        // Either value may be null; the limit is used only when no default is set.
        return fleet.getDefaultPassengers() != null ? fleet.getDefaultPassengers() : fleet.getPassengerLimit();
    }

    /** @return the fleet's default luggage count, else its minimum */
    public Integer getDefaultLuggage() {
        CompanyConfig fleet = getCompanyConfig();
        return fleet.getDefaultLuggage() != null ? fleet.getDefaultLuggage() : fleet.getLuggageLimit();
    }

    public boolean hasVehicleTypes() {
        return vehicleTypes.size() > 0;
    }

    public boolean hasVehicleType(String id) {
        // A null id answers false without asking the store.
        return id != null && vehicleTypes.contains(id);
    }

    public VehicleType getVehicleType(String id) {
        return vehicleTypes.getById(id);
    }

    /** @return the first active vehicle type, else the first one, null when there is none */
    public VehicleType getDefaultVehicleType() {
        VehicleType type = vehicleTypes.getActive();
        return type != null ? type : vehicleTypes.getFirst();
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes.getAll();
    }
}
