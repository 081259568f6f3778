/*
 * Holds a price and currency code read from a server fare object, together with the server's own
 * formatted text, and writes them back in the same shape.
 */
package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * A fare: {total_cost, currency, formatted_total_cost}.
 */
public class Fare {
    private final Double price;
    private final String currencyCode;
    /**
     * Not final because only fromJson fills it; a Fare built through the constructor has no
     * formatted price.
     */
    private String formattedPrice;

    public Fare(Double price, String currencyCode) {
        this.price = price;
        this.currencyCode = currencyCode;
    }

    /** @return the fare, null without total_cost */
    public static Fare fromJson(JSONObject json) {
        // isNull is true for both an absent key and JSON null, so either makes the whole fare
        // null.
        if (json == null || json.isNull("total_cost")) {
            return null;
        }
        // A present but non-numeric total_cost reads as NaN through optDouble.
        Fare fare = new Fare(json.optDouble("total_cost"), Json.str(json, "currency"));
        fare.formattedPrice = Json.str(json, "formatted_total_cost");
        return fare;
    }

    public JSONObject toJson() {
        // Null fields are skipped by Json.put, so a constructor-built fare writes no
        // formatted_total_cost.
        JSONObject json = Json.put(new JSONObject(), "total_cost", price);
        Json.put(json, "currency", currencyCode);
        return Json.put(json, "formatted_total_cost", formattedPrice);
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /** @return the price as formatted by the server, or null */
    public String getFormattedPrice() {
        return formattedPrice;
    }
}
