/*
 * Parses a fleet vehicle type from server JSON and merges later partial updates keyed by id,
 * refusing updates for another type. Absent keys keep the current value and explicit JSON nulls
 * clear it. The limit getters turn a missing limit into 0, with the has-methods telling the two
 * cases apart.
 */
package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * A vehicle type of the fleet: {id, code, name, passenger_limit, luggage_limit, active}.
 */
public class VehicleType {
    private String id;
    private String code;
    private String name;
    private Integer passengerLimit;
    private Integer luggageLimit;
    /**
     * The initializer is always overwritten by the constructor, so the effective default comes
     * from the true passed in fromJson.
     */
    private boolean active = true;

    public VehicleType(String id, String code, String name, Integer passengerLimit, Integer luggageLimit,
                       boolean active) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.passengerLimit = passengerLimit;
        this.luggageLimit = luggageLimit;
        this.active = active;
    }

    /** @return the vehicle type, null without id */
    public static VehicleType fromJson(JSONObject json) {
        // Checked first so no object is built for a null JSON or one with a missing or empty id.
        if (getIdFromJson(json) == null) {
            return null;
        }
        // Starting from all nulls lets updateFromJson accept any id, and active stays true when
        // the JSON has no "active" key.
        VehicleType type = new VehicleType(null, null, null, null, null, true);
        type.updateFromJson(json);
        return type;
    }

    public static String getIdFromJson(JSONObject json) {
        return Json.id(json);
    }

    /** updates the fields present in the JSON; false if it is about another vehicle type */
    public boolean updateFromJson(JSONObject json) {
        String newId = getIdFromJson(json);
        // The id is fixed once set: a different id is rejected before any field changes.
        if (newId == null || (id != null && !id.equals(newId))) {
            return false;
        }
        id = newId;
        code = json.has("code") ? Json.str(json, "code") : code;
        name = json.has("name") ? Json.str(json, "name") : name;
        // An absent key keeps the limit, while an explicit JSON null clears it, so
        // hasPassengerLimit becomes false.
        passengerLimit = json.has("passenger_limit") ? Json.integer(json, "passenger_limit") : passengerLimit;
        luggageLimit = json.has("luggage_limit") ? Json.integer(json, "luggage_limit") : luggageLimit;
        // A missing or null "active" keeps the current flag because optBoolean uses it as the
        // default.
        active = json.optBoolean("active", active);
        return true;
    }

    public JSONObject toJson() {
        JSONObject json = Json.put(new JSONObject(), "id", id);
        Json.put(json, "code", code);
        Json.put(json, "name", name);
        Json.put(json, "passenger_limit", passengerLimit);
        Json.put(json, "luggage_limit", luggageLimit);
        // Always written, since a boolean is never null.
        return Json.put(json, "active", active);
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean hasPassengerLimit() {
        return passengerLimit != null;
    }

    /** @return the passenger limit, 0 when there is none */
    public int getPassengerLimit() {
        // A limit of 0 and no limit both give 0 here; use hasPassengerLimit to distinguish them.
        return passengerLimit == null ? 0 : passengerLimit;
    }

    public boolean hasLuggageLimit() {
        return luggageLimit != null;
    }

    /** @return the luggage limit, 0 when there is none */
    public int getLuggageLimit() {
        return luggageLimit == null ? 0 : luggageLimit;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        // Returns the name, which is null when the JSON had none.
        return name;
    }
}
