package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * An address: display text and location. JSON: {lat, lng, text}.
 */
public class Address {
    private String text;
    private GeoLocation location;
    private JSONObject details;

    public Address(String text, GeoLocation location) {
        this.text = text;
        this.location = location;
    }

    /** @return the address of {lat, lng, text}, null when it holds neither text nor location */
    public static Address fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        GeoLocation location = null;
        // A location needs both lat and lng non-null. One alone is dropped.
        if (!json.isNull("lat") && !json.isNull("lng")) {
            location = new GeoLocation(json.optDouble("lat"), json.optDouble("lng"));
        }
        String text = Json.str(json, "text");
        // Text alone or location alone is enough. Only when both are missing is the result null.
        return text == null && location == null ? null : new Address(text, location);
    }

    /** @return the address of a Google place result {formatted_address, place_id, geometry:{location:{lat,lng}}} */
    public static Address fromPlaceResult(JSONObject result) {
        if (result == null) {
            return null;
        }
        JSONObject geometry = result.optJSONObject("geometry");
        JSONObject loc = geometry == null ? null : geometry.optJSONObject("location");
        // Missing geometry, location, lat or lng leaves the location null. Unlike fromJson, an
        // Address is always returned.
        GeoLocation location = loc == null || loc.isNull("lat") || loc.isNull("lng") ? null
                : new GeoLocation(loc.optDouble("lat"), loc.optDouble("lng"));
        Address address = new Address(Json.str(result, "formatted_address"), location);
        // The raw place result is kept but not written by toJson, so it is lost when the address
        // is persisted or copied.
        address.details = result;
        return address;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (location != null) {
            Json.put(json, "lat", location.getLatitude());
            Json.put(json, "lng", location.getLongitude());
        }
        return Json.put(json, "text", text);
    }

    public boolean hasText() {
        return Json.has(text);
    }

    public String getText() {
        return text;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public void setLocation(GeoLocation location) {
        this.location = location;
    }

    /** @return the Google place result this address was made from, or null */
    public JSONObject getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return text + " (" + location + ")";
    }
}
