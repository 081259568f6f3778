/*
 * Wraps a private copy of the fleet configuration JSON and reads each setting on demand with a
 * fixed fallback for absent keys. Enum settings are looked up by name in any case, and unknown
 * values read as the fallback. Integer getters either return a primitive with a default or a
 * nullable Integer when "not set" must be told apart from a value. Instances come only from
 * fromJson and cannot be changed afterwards.
 */
package com.dorsavia.passenger.model;

import com.dorsavia.passenger.constant.CommonParams;

import org.json.JSONObject;

/**
 * The fleet configuration (the `config` object of the fleet config call), read through typed getters.
 */
public class CompanyConfig {
    /**
     * Never handed out directly: toJson returns a fresh copy, so no caller can change the
     * configuration after construction.
     */
    private final JSONObject json;

    private CompanyConfig(JSONObject json) {
        this.json = json;
    }

    /** @return the configuration, null for null */
    public static CompanyConfig fromJson(JSONObject config) {
        // Json.copy rebuilds the object from its string form, so nested objects are not shared
        // with the caller's JSON either.
        return config == null ? null : new CompanyConfig(Json.copy(config));
    }

    public JSONObject toJson() {
        return Json.copy(json);
    }

    private Integer optInteger(String key) {
        return Json.integer(json, key);
    }

    public CommonParams.DROPOFF_MODE getDropoffMode() {
        // The value is trimmed and upper-cased before lookup, so " optional " gives OPTIONAL; an
        // absent, JSON-null or unknown value also falls back to OPTIONAL.
        CommonParams.DROPOFF_MODE mode = Json.enumOf(CommonParams.DROPOFF_MODE.class, Json.str(json, "dropoff_mode"));
        return mode == null ? CommonParams.DROPOFF_MODE.OPTIONAL : mode;
    }

    public CommonParams.PAYMENT_MODE getPaymentMode() {
        CommonParams.PAYMENT_MODE mode = Json.enumOf(CommonParams.PAYMENT_MODE.class, Json.str(json, "payment_mode"));
        return mode == null ? CommonParams.PAYMENT_MODE.POSTPAID : mode;
    }

    /** @return the fleet's default payment method */
    public CommonParams.PAYMENT_METHOD getPaymentMethod() {
        CommonParams.PAYMENT_METHOD m = Json.enumOf(CommonParams.PAYMENT_METHOD.class, Json.str(json, "payment_method"));
        return m == null ? CommonParams.PAYMENT_METHOD.CASH : m;
    }

    /** @return the selection mode, 1 hides the payment method selector */
    public int getPaymentSelectionMode() {
        return json.optInt("payment_selection_mode", 0);
    }

    /** @return the payment gateway operator, null when none is known */
    public CommonParams.PAYMENT_GATEWAY_OPERATOR getPaymentGatewayOperator() {
        // Unlike the other enum getters there is no fallback here, so callers must handle null.
        return Json.enumOf(CommonParams.PAYMENT_GATEWAY_OPERATOR.class, Json.str(json, "payment_gateway_operator"));
    }

    public boolean isCashAllowed() {
        // Cash defaults to allowed and card to not allowed, so an empty config offers only cash.
        return json.optBoolean("cash_allowed", true);
    }

    public boolean isCardAllowed() {
        return json.optBoolean("card_allowed", false);
    }

    public boolean isPaypalOnly() {
        return json.optBoolean("paypal_only", false);
    }

    public boolean isNotesEnabled() {
        return json.optBoolean("notes_enabled", false);
    }

    public int getMaxNotesLength() {
        return json.optInt("max_notes_length", 200);
    }

    public boolean isVoucherEnabled() {
        return json.optBoolean("voucher_enabled", false);
    }

    public int getMinVoucherLength() {
        return json.optInt("min_voucher_length", 1);
    }

    public int getMaxVoucherLength() {
        return json.optInt("max_voucher_length", 32);
    }

    public boolean isVehicleTypeSelectable() {
        return json.optBoolean("vehicle_type_selectable", false);
    }

    public boolean isPassengerCountEnabled() {
        return json.optBoolean("passenger_count_enabled", false);
    }

    public boolean isLuggageCountEnabled() {
        return json.optBoolean("luggage_count_enabled", false);
    }

    /** @return the minimum passenger count */
    public int getPassengerLimit() {
        return json.optInt("passenger_limit", 1);
    }

    /** @return the minimum luggage count */
    public int getLuggageLimit() {
        return json.optInt("luggage_limit", 0);
    }

    /** @return the maximum passenger count, null when not set */
    public Integer getMaxPassengers() {
        // Json.integer returns null for an absent key or JSON null, but a present non-numeric
        // value reads as 0 because optInt falls back to 0.
        return optInteger("max_passengers");
    }

    public Integer getMaxLuggage() {
        return optInteger("max_luggage");
    }

    public Integer getDefaultPassengers() {
        return optInteger("default_passengers");
    }

    public Integer getDefaultLuggage() {
        return optInteger("default_luggage");
    }

    /** @return the refresh rate; above 5 the booking labels are refreshed every minute */
    public int getRefreshRate() {
        return json.optInt("refresh_rate", 0);
    }

    public boolean isPickupAsapOnly() {
        return json.optBoolean("pickup_asap_only", false);
    }

    public int getPickupMinOffsetMinutes() {
        return json.optInt("pickup_min_offset_minutes", 0);
    }

    public int getPickupMaxOffsetMinutes() {
        // The fallback is 7 * 24 * 60 = 10080 minutes, i.e. one week ahead.
        return json.optInt("pickup_max_offset_minutes", 7 * 24 * 60);
    }

    public int getPickupDefaultOffsetMinutes() {
        return json.optInt("pickup_default_offset_minutes", 0);
    }

    public double getDefaultLatitude() {
        // Absent coordinates fall back to 0, which together with the longitude fallback gives the
        // point 0,0.
        return json.optDouble("default_latitude", 0);
    }

    public double getDefaultLongitude() {
        return json.optDouble("default_longitude", 0);
    }

    public String getGcmSenderId() {
        // Null for an absent key or JSON null; a non-string value comes back as its string form
        // through optString.
        return Json.str(json, "gcm_sender_id");
    }

    public String getCurrency() {
        return Json.str(json, "currency");
    }

    @Override
    public String toString() {
        // Prints the whole configuration JSON.
        return json.toString();
    }
}
