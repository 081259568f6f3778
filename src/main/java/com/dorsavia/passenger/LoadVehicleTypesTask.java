/*
 * Lets only one load of the stored vehicle types run at a time: the background step waits for the
 * activity's signal before reading FleetManager, and the main-thread step swaps the list contents
 * and releases the signal.
 */
package com.dorsavia.passenger;

import android.os.AsyncTask;

import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.VehicleType;

import java.util.List;

import brimedor.AppLog;

/**
 * Loads the fleet's stored vehicle types into the selector's list, one load at a time.
 */
class LoadVehicleTypesTask extends AsyncTask<Void, Void, List<VehicleType>> {
    final VehicleTypeSelectorActivity activity;
    private boolean acquired = false;

    LoadVehicleTypesTask(VehicleTypeSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<VehicleType> doInBackground(Void... params) {
        // A true return from awaitSignal is taken as a timeout: nothing is loaded and the turn is
        // not held.
        acquired = !activity.awaitSignal();
        if (!acquired) {
            AppLog.logWarning("timed out waiting for the previous load");
            return null;
        }
        return FleetManager.getInstance(activity).getVehicleTypes();
    }

    @Override
    protected void onPostExecute(List<VehicleType> types) {
        if (types != null) {
            // The list is locked while it is replaced and the adapter is told.
            synchronized (activity.vehicleTypes) {
                activity.vehicleTypes.clear();
                activity.vehicleTypes.addAll(types);
                activity.adapter.notifyDataSetChanged();
            }
        }
        // Only a task that got the turn releases it, so a timed-out task does not free a turn held
        // by another.
        if (acquired) {
            activity.signal();
        }
    }
}
