package com.dorsavia.passenger.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * JSON helpers of the model classes: JSON null and absent keys read as null, null values are not written.
 */
final class Json {

    private Json() {
    }

    static boolean has(String s) {
        return s != null && s.length() > 0;
    }

    /** @return the non-empty "id" of the object, else null */
    static String id(JSONObject j) {
        String id = j == null ? null : str(j, "id");
        return has(id) ? id : null;
    }

    static String str(JSONObject j, String key) {
        // isNull is true for an absent key as well as for JSON null, so both read as null.
        return j.isNull(key) ? null : j.optString(key);
    }

    static Integer integer(JSONObject j, String key) {
        // A value present but not numeric is not null, so it reads as 0.
        return j.isNull(key) ? null : Integer.valueOf(j.optInt(key));
    }

    static Long lng(JSONObject j, String key) {
        return j.isNull(key) ? null : Long.valueOf(j.optLong(key));
    }

    static Double dbl(JSONObject j, String key) {
        return j.isNull(key) ? null : Double.valueOf(j.optDouble(key));
    }

    /** @return the enum constant named by the value (any case), null when absent or unknown */
    static <E extends Enum<E>> E enumOf(Class<E> type, String value) {
        try {
            // Locale.US keeps upper-casing independent of the device locale; " cash " matches
            // CASH.
            return value == null ? null : Enum.valueOf(type, value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** puts the value unless it is null; enums are written by name */
    static JSONObject put(JSONObject j, String key, Object value) {
        try {
            if (value != null) {
                // Enums are written by name so enumOf can read them back.
                j.put(key, value instanceof Enum ? ((Enum) value).name() : value);
            }
        } catch (JSONException e) {
            // JSONException, e.g. for a NaN or infinite number, is rethrown unchecked with the
            // key.
            throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
        }
        return j;
    }

    /** @return a deep copy, or an empty object for null */
    static JSONObject copy(JSONObject j) {
        try {
            // Serialises and reparses, so nested objects and arrays are not shared with the
            // source.
            return j == null ? new JSONObject() : new JSONObject(j.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
