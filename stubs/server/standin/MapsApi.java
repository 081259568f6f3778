// Stand-in for Google's maps web services (Places autocomplete, details and text search, reverse geocoding) with
// Google's response shapes and statuses, answered from the address list of data.json.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.ApiError;
import standin.StandInServer.Req;

/**
 * Answers maps calls from the data.json address list once the key matches, with load swapping that
 * list under the lock handle holds. Unlike Google, it knows only those places, needs every input
 * word inside a name or address, and drops places outside a given radius instead of ranking them
 * lower.
 */
final class MapsApi {
    private static final double GEOCODE_REACH_KM = 25;

    private final String key;
    private JSONArray places;

    MapsApi(JSONObject data, String key) {
        this.key = key;
        load(data);
    }

    synchronized void load(JSONObject data) {
        try {
            places = data.getJSONArray("addresses");
        } catch (JSONException e) {
            throw new IllegalStateException("data.json has no addresses", e);
        }
    }

    synchronized JSONObject handle(Req r) throws JSONException {
        if (!key.equals(r.query.get("key"))) {
            return status("REQUEST_DENIED", "The provided API key is invalid.");
        }
        switch (r.path) {
            case "place/autocomplete/json":
            case "place/textsearch/json": {
                boolean autocomplete = r.path.startsWith("place/autocomplete");
                String input = r.query.get(autocomplete ? "input" : "query");
                double[] near = latLng(r.query.get("location"));
                if (input == null || input.trim().isEmpty() || (r.query.containsKey("location") && near == null)) {
                    return status("INVALID_REQUEST", "Missing or malformed " + (autocomplete ? "input" : "query") + " or location");
                }
                double radiusKm = Double.parseDouble(r.query.getOrDefault("radius", "-1")) / 1000;
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject place : sorted(near)) {
                    if (matches(place, input) && (near == null || radiusKm < 0 || distance(place, near) <= radiusKm)) {
                        found.add(place);
                    }
                }
                JSONArray list = new JSONArray();
                for (JSONObject place : found.subList(0, Math.min(found.size(), autocomplete ? 5 : 20))) {
                    list.put(autocomplete ? new JSONObject().put("description", place.getString("formatted_address"))
                            .put("place_id", place.getString("place_id")) : result(place));
                }
                return status(list.length() == 0 ? "ZERO_RESULTS" : "OK", null).put(autocomplete ? "predictions" : "results", list);
            }
            case "place/details/json": {
                String id = r.query.containsKey("placeid") ? r.query.get("placeid") : r.query.get("place_id");
                if (id == null || id.isEmpty()) {
                    return status("INVALID_REQUEST", "Missing the placeid parameter");
                }
                for (JSONObject place : sorted(null)) {
                    if (place.getString("place_id").equals(id)) {
                        return status("OK", null).put("result", result(place));
                    }
                }
                return status("NOT_FOUND", null);
            }
            case "geocode/json": {
                double[] at = latLng(r.query.get("latlng"));
                if (at == null) {
                    return status("INVALID_REQUEST", "Missing or malformed latlng");
                }
                JSONArray results = new JSONArray();
                for (JSONObject place : sorted(at)) {
                    // Only listed places within 25 km come back here, nearest first and at most
                    // five, whereas Google's reverse geocoding returns addresses for the point
                    // itself.
                    if (results.length() < 5 && distance(place, at) <= GEOCODE_REACH_KM) {
                        results.put(result(place));
                    }
                }
                return status(results.length() == 0 ? "ZERO_RESULTS" : "OK", null).put("results", results);
            }
            default:
                throw new ApiError(404, "Unknown maps call " + r.path);
        }
    }

    private static JSONObject status(String status, String errorMessage) throws JSONException {
        return new JSONObject().put("status", status).put("error_message", errorMessage);
    }

    /**
     * Google's results also carry fields such as address_components and types; these carry only
     * the id, address and location.
     */
    private static JSONObject result(JSONObject place) throws JSONException {
        return new JSONObject().put("place_id", place.getString("place_id"))
                .put("formatted_address", place.getString("formatted_address"))
                .put("geometry", new JSONObject().put("location",
                        new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))));
    }

    /** Every word of the input occurs, ignoring case, in the place's name or address. */
    private static boolean matches(JSONObject place, String input) {
        String haystack = (place.optString("name") + " " + place.optString("formatted_address")).toLowerCase(Locale.ROOT);
        for (String word : input.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The places, nearest first when a point is given, else in list order. */
    private List<JSONObject> sorted(double[] near) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            list.add(places.getJSONObject(i));
        }
        if (near != null) {
            list.sort(Comparator.comparingDouble(place -> distance(place, near)));
        }
        return list;
    }

    private static double distance(JSONObject place, double[] point) {
        return StandInServer.km(place.optDouble("lat"), place.optDouble("lng"), point[0], point[1]);
    }

    private static double[] latLng(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
