/*
 * Parses a stored card from server JSON and merges later partial updates into it, keyed by id so
 * an update for another card is refused. Fields absent from an update keep their value, while
 * explicit JSON nulls clear them. toJson writes only the non-null fields, so its output can be fed
 * back to fromJson. The remaining methods derive expiry, icon and display text from brand, last4
 * and expiry date.
 */
package com.dorsavia.passenger.model;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

import nl.bizdrive.android.passenger.R;

/**
 * A stored payment card: {id, holder_name, last4, brand, exp_month, exp_year, is_default}.
 */
public class CreditCard {
    private String id;
    private String holderName;
    private String last4;
    private String brand;
    private Integer expMonth;
    private Integer expYear;
    private boolean isDefault;

    /**
     * Private so every instance comes from fromJson and therefore has a non-empty id.
     */
    private CreditCard() {
    }

    /** @return the card, null without id */
    public static CreditCard fromJson(JSONObject json) {
        CreditCard card = new CreditCard();
        // A fresh card has a null id, so updateFromJson accepts any non-empty id; a null JSON or a
        // missing or empty id yields null.
        return card.updateFromJson(json) ? card : null;
    }

    public static String getIdFromJson(JSONObject json) {
        return Json.id(json);
    }

    /** updates the fields present in the JSON; false if it is about another card */
    public boolean updateFromJson(JSONObject json) {
        String newId = getIdFromJson(json);
        // Once set, the id never changes: an update carrying a different id is rejected without
        // touching any field.
        if (newId == null || (id != null && !id.equals(newId))) {
            return false;
        }
        id = newId;
        // has() is true even for a JSON null, so an explicit null clears the field through
        // Json.str while an absent key keeps the old value.
        holderName = json.has("holder_name") ? Json.str(json, "holder_name") : holderName;
        last4 = json.has("last4") ? Json.str(json, "last4") : last4;
        brand = json.has("brand") ? Json.str(json, "brand") : brand;
        expMonth = json.has("exp_month") ? Json.integer(json, "exp_month") : expMonth;
        expYear = json.has("exp_year") ? Json.integer(json, "exp_year") : expYear;
        // Unlike the other fields, an explicit null here keeps the current flag, because
        // optBoolean falls back to the default.
        isDefault = json.optBoolean("is_default", isDefault);
        return true;
    }

    public JSONObject toJson() {
        // Json.put skips null values, so unknown fields are omitted rather than written as JSON
        // null.
        JSONObject json = Json.put(new JSONObject(), "id", id);
        Json.put(json, "holder_name", holderName);
        Json.put(json, "last4", last4);
        Json.put(json, "brand", brand);
        Json.put(json, "exp_month", expMonth);
        Json.put(json, "exp_year", expYear);
        return Json.put(json, "is_default", isDefault);
    }

    public String getId() {
        return id;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getLast4() {
        return last4;
    }

    public String getBrand() {
        return brand;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /** @return true if the expiry month (two-digit years are 20xx) lies before the current month */
    public boolean isExpired() {
        if (expMonth == null || expYear == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        // Two-digit years are moved into the 2000s: 27 becomes 2027, while 2027 stays as it is.
        int year = expYear < 100 ? expYear + 2000 : expYear;
        int nowYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1: a card expiring 3/2025 is still valid
        // throughout March 2025 and expired from April 2025 on.
        return year < nowYear || (year == nowYear && expMonth < now.get(Calendar.MONTH) + 1);
    }

    /** @return the card icon of the brand */
    public int getIconResId() {
        // Lower-casing and stripping non-letters lets "Master Card" match "mastercard" and
        // "American Express" match "americanexpress".
        String b = brand == null ? "" : brand.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
        if (b.equals("visa")) {
            return R.drawable.ic_card_visa;
        } else if (b.equals("mastercard") || b.equals("mc")) {
            return R.drawable.ic_card_mastercard;
        } else if (b.equals("amex") || b.equals("americanexpress")) {
            return R.drawable.ic_card_amex;
        }
        return R.drawable.ic_card_generic;
    }

    /** @return e.g. "VISA •••• 4242" */
    public String getDisplayName() {
        // Json.has is false for both null and empty strings, so either falls back to "CARD".
        String name = Json.has(brand) ? brand.toUpperCase(Locale.US) : "CARD";
        // Four bullet characters precede the last four digits; without last4 only the brand is
        // shown.
        return Json.has(last4) ? name + " \u2022\u2022\u2022\u2022 " + last4 : name;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
