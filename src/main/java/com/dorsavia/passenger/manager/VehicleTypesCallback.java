package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.network.ApiCallback;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;

import brimedor.AppLog;

/**
 * Stores the vehicle types of the response in the FleetManager and posts FLEET_VEHICLE_TYPES_UPDATED.
 */
public class VehicleTypesCallback extends ApiCallback {
    final FleetManager fleet;
    final boolean alwaysNotify;

    /**
     * @param alwaysNotify true to post the event also when the types did not change or the request failed (for
     *                     the screens waiting for the request), false to post it only for changed types
     */
    VehicleTypesCallback(FleetManager fleet, boolean alwaysNotify) {
        this.fleet = fleet;
        this.alwaysNotify = alwaysNotify;
    }

    @Override
    protected void onResponse(RequestResultEvent event) {
        JSONArray types = event.isError() ? null : event.response.optJSONArray("vehicle_types");
        // storeVehicleTypes runs only when the response holds an array. A failed request leaves
        // the stored types untouched.
        boolean changed = types != null && fleet.storeVehicleTypes(types);
        if (types == null) {
            AppLog.logWarning("vehicle types request failed, status " + event.statusCode);
        }
        // With alwaysNotify the event also goes out for unchanged types or a failed request, so
        // waiting screens stop waiting.
        if (changed || alwaysNotify) {
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.FLEET_VEHICLE_TYPES_UPDATED));
        }
    }
}
