/*
 * Fills the rows of the vehicle type selector: each row is the TextView from
 * list_item_vehicle_type, showing the type's name, or the localized "any vehicle" text for the
 * type whose code is "any".
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsavia.passenger.model.VehicleType;

import java.util.List;

import nl.bizdrive.android.passenger.R;

/**
 * Shows the name of each vehicle type of the selector's list.
 */
class VehicleTypeAdapter extends ArrayAdapter<VehicleType> {
    final VehicleTypeSelectorActivity activity;

    VehicleTypeAdapter(Context context, VehicleTypeSelectorActivity activity, List<VehicleType> vehicleTypes) {
        super(context, R.layout.list_item_vehicle_type, vehicleTypes);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        VehicleType type = getItem(position);
        // equals is called on the literal, so a null code falls back to the type's name; the
        // activity supplies the localized string.
        row.setText("any".equals(type.getCode()) ? activity.getLocalizedString(R.string.any_vehicle) : type.getName());
        return row;
    }
}
