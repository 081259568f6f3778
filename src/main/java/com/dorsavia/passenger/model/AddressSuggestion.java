package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * An autocomplete prediction: description and place id.
 */
public class AddressSuggestion {
    private final String description;
    private final String placeId;

    public AddressSuggestion(String description, String placeId) {
        this.description = description;
        this.placeId = placeId;
    }

    /** @return the suggestion of a prediction {description, place_id}, null without description */
    public static AddressSuggestion fromJson(JSONObject prediction) {
        String description = prediction == null ? null : Json.str(prediction, "description");
        // A prediction without a description as Json.has judges it gives null. The place id may
        // still be null.
        return Json.has(description) ? new AddressSuggestion(description, Json.str(prediction, "place_id")) : null;
    }

    public String getDescription() {
        return description;
    }

    public String getPlaceId() {
        return placeId;
    }

    @Override
    public String toString() {
        return description;
    }
}
