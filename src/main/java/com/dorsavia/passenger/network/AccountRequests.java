package com.dorsavia.passenger.network;

import android.content.Context;
import android.net.Uri;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_FORMAT;
import com.dorsavia.passenger.constant.CNetwork.REQUEST_TYPE;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.event.RequestResultEvent;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.CompanyConfig;
import com.dorsavia.passenger.model.UserAccount;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.bizdrive.android.passenger.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger API calls. Each returns the request id; the result goes to the callback, or to the
 * EventBus when the callback is null.
 */
public final class AccountRequests {

    private AccountRequests() {
    }

    /**
     * The path is appended with no separator, so the base url string must end where the path
     * begins.
     */
    static String apiUrl(Context context, String path) {
        return context.getString(R.string.api_base_url) + path;
    }

    /**
     * @return query parameters holding the access token the request type takes: the fleet token for the calls made
     * before login, the user's token (of the given account, else of the signed-in one) for the others
     */
    static Map<String, String> tokenQuery(REQUEST_TYPE type, UserAccount account) {
        AppController app = AppController.getInstance();
        String token;
        // Calls made before login can only carry the fleet token, because there is no user token
        // yet.
        if (type.acceptsFleetAccessToken()) {
            token = FleetManager.getInstance(app).getFleetToken();
        } else {
            // An account passed in, such as one being created or logged out, takes precedence over
            // the signed-in account.
            UserAccount user = account != null ? account : UserAccountManager.getInstance(app).getAccount();
            token = user == null ? null : user.getAccessToken();
        }
        Map<String, String> query = new HashMap<String, String>();
        // A missing token is sent as an empty access_token. The request still goes out with the
        // parameter present.
        query.put("access_token", token == null ? "" : token);
        return query;
    }

    /** @return a map of the key/value pairs, leaving out null values */
    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        // The loop stops at the last full pair, so an odd trailing key is dropped. For example,
        // ("a", "1", "b") gives {a=1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // Null values are skipped so optional fields are not sent at all, not even as empty
            // strings.
            if (keysAndValues[i + 1] != null) {
                map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    /** @return the object of the key/value pairs, leaving out null values */
    static JSONObject json(JSONObject json, Object... keysAndValues) {
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                // putOpt leaves out null values. A key position holding anything but a String
                // fails the cast with ClassCastException.
                json.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // JSONException is thrown for non-finite numbers such as NaN. It is rethrown unchecked
            // so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static int get(REQUEST_TYPE type, String path, UserAccount account, ApiCallback callback) {
        return RequestFactory.enqueue(type, REQUEST_FORMAT.JSON, apiUrl(AppController.getInstance(), path),
                tokenQuery(type, account), null, null, callback, null);
    }

    /**
     * Form posts always pass a null account, so they use the fleet token or the signed-in user's
     * token.
     */
    static int postForm(REQUEST_TYPE type, String path, Map<String, String> form, ApiCallback callback) {
        return RequestFactory.enqueueWithPayload(type, REQUEST_FORMAT.FORM, apiUrl(AppController.getInstance(), path),
                tokenQuery(type, null), form, null, null, null, callback, null);
    }

    /**
     * The account chooses whose token is sent. Null means the signed-in user.
     */
    static int postJson(REQUEST_TYPE type, String path, UserAccount account, JSONObject payload,
                        ApiCallback callback) {
        return RequestFactory.enqueueWithPayload(type, REQUEST_FORMAT.JSON, apiUrl(AppController.getInstance(), path),
                tokenQuery(type, account), null, payload, null, null, callback, null);
    }

    /** POST v1/fleet/token with the app's client id and secret; the response holds `access_token` */
    public static int requestFleetToken(ApiCallback callback) {
        Context c = AppController.getInstance();
        // The token request carries no access_token query because it is the call that obtains the
        // fleet token.
        return RequestFactory.enqueueWithPayload(REQUEST_TYPE.PAPI_FLEET_TOKEN, REQUEST_FORMAT.FORM,
                apiUrl(c, "v1/fleet/token"), null,
                params("client_id", c.getString(R.string.fleet_client_id),
                        "client_secret", c.getString(R.string.fleet_client_secret)),
                null, null, null, callback, null);
    }

    /** GET v1/fleet/config; the response holds `config` */
    public static int requestFleetConfig(ApiCallback callback) {
        return get(REQUEST_TYPE.PAPI_FLEET_CONFIG, "v1/fleet/config", null, callback);
    }

    /** GET v1/fleet/vehicle_types; the response holds `vehicle_types` */
    public static int requestVehicleTypes(ApiCallback callback) {
        return get(REQUEST_TYPE.PAPI_VEHICLE_TYPES, "v1/fleet/vehicle_types", null, callback);
    }

    /** POST v1/auth; the response holds `access_token`, `refresh_token`, `expires_in`, `account` */
    public static int login(String email, String password, String deviceId, ApiCallback callback) {
        return postForm(REQUEST_TYPE.PAPI_AUTH, "v1/auth",
                params("email", email, "password", password, "device_id", deviceId), callback);
    }

    /** POST v1/auth/refresh; the response is as the login's */
    public static int refreshTokens(String refreshToken, ApiCallback callback) {
        return postForm(REQUEST_TYPE.PAPI_REFRESH_AUTH_TOKENS, "v1/auth/refresh",
                params("refresh_token", refreshToken), callback);
    }

    /** @return true if the server refused the refresh token: a client error other than 401 */
    public static boolean isRefreshTokenRefused(RequestResultEvent result) {
        // 401 is excluded from refusal, and so is any status outside 400-499 such as 5xx. Only the
        // remaining 4xx statuses count as refused.
        return result.statusCode >= 400 && result.statusCode < 500
                && result.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /** POST v1/accounts with the profile and password of the account; the response is as the login's */
    public static int createAccount(UserAccount account, ApiCallback callback) {
        // The password is added to the profile JSON only here. If it is null, putOpt leaves it
        // out.
        JSONObject payload = json(account.toJson(UserAccount.SERIALIZATION_TARGET.SEND_TO_SERVER),
                "password", account.getPassword());
        return postJson(REQUEST_TYPE.PAPI_ACCOUNTS_CREATE, "v1/accounts", null, payload, callback);
    }

    /** POST v1/auth/logout; the result goes to the EventBus */
    public static int logout(CompanyConfig fleet, UserAccount account, String gcmRegistrationId, String deviceId) {
        // The callback is null, so the result goes to the EventBus. The token belongs to the given
        // account, which need not be the signed-in one.
        return RequestFactory.enqueueWithPayload(REQUEST_TYPE.PAPI_LOGOUT, REQUEST_FORMAT.FORM,
                apiUrl(AppController.getInstance(), "v1/auth/logout"), tokenQuery(REQUEST_TYPE.PAPI_LOGOUT, account),
                params("device_id", deviceId, "gcm_registration_id", gcmRegistrationId),
                null, null, null, null, null);
    }

    /** POST v1/accounts/password_reset: the server mails a reset link */
    public static int requestPasswordReset(Context context, String email, ApiCallback callback) {
        // The base url is read through the given context rather than the application instance.
        return RequestFactory.enqueueWithPayload(REQUEST_TYPE.PAPI_PASSWORD_RESET, REQUEST_FORMAT.FORM,
                apiUrl(context, "v1/accounts/password_reset"), tokenQuery(REQUEST_TYPE.PAPI_PASSWORD_RESET, null),
                params("email", email), null, null, null, callback, null);
    }

    /** POST v1/accounts/password */
    public static int changePassword(CompanyConfig fleet, String email, String oldPassword, String newPassword,
                                     ApiCallback callback) {
        // params drops any null password, so the form then lacks that field entirely.
        return postForm(REQUEST_TYPE.PAPI_PASSWORD_CHANGE, "v1/accounts/password",
                params("email", email, "old_password", oldPassword, "new_password", newPassword), callback);
    }

    /** GET v1/accounts/preferences: fetches the profile (`account`) */
    public static int requestProfile(CompanyConfig fleet, UserAccount account, ApiCallback callback) {
        return get(REQUEST_TYPE.PAPI_ACCOUNTS_PREFERENCES, "v1/accounts/preferences", account, callback);
    }

    /** POST v1/accounts/preferences: sends the edited profile of the account; the response holds `account` */
    public static int requestProfileUpdate(CompanyConfig fleet, UserAccount account, ApiCallback callback) {
        // The same path serves both the fetch (GET) and this update (POST).
        return postJson(REQUEST_TYPE.PAPI_ACCOUNTS_PREFERENCES, "v1/accounts/preferences", account,
                account.toJson(UserAccount.SERIALIZATION_TARGET.SEND_TO_SERVER), callback);
    }

    /** POST v1/vouchers/validate; the response holds `voucher` */
    public static int validateVoucher(CompanyConfig fleet, String voucherCode, ApiCallback callback) {
        return postForm(REQUEST_TYPE.PAPI_VOUCHERS_VALIDATE, "v1/vouchers/validate", params("code", voucherCode),
                callback);
    }

    /**
     * POST v1/locations/fare; the response holds `fare` with `formatted_total_cost` for the device's locale.
     *
     * @param pickupTime      null for as soon as possible
     * @param vehicleTypeCode null for any vehicle
     */
    public static int requestFare(CompanyConfig fleet, Address pickup, Address dropoff, Long pickupTime,
                                  String vehicleTypeCode, CommonParams.PAYMENT_METHOD method, String voucher,
                                  int luggageCount, int passengerCount, ApiCallback callback) {
        // Null addresses, time, vehicle type, method and voucher are left out of the payload.
        // Luggage and passengers are always sent, even when 0. The locale is sent as
        // Locale.toString, for example "nl_NL".
        JSONObject payload = json(new JSONObject(),
                "pickup", pickup == null ? null : pickup.toJson(),
                "dropoff", dropoff == null ? null : dropoff.toJson(),
                "pickup_time", pickupTime,
                "vehicle_type", vehicleTypeCode,
                "payment_method", method == null ? null : method.name(),
                "voucher", voucher,
                "luggage", luggageCount,
                "passengers", passengerCount,
                "locale", Locale.getDefault().toString());
        return postJson(REQUEST_TYPE.PAPI_LOCATIONS_FARE, "v1/locations/fare", null, payload, callback);
    }

    /** POST v1/bookings with the booking request; the response holds the new `booking` */
    public static int createBooking(CompanyConfig fleet, Booking booking, ApiCallback callback) {
        return postJson(REQUEST_TYPE.PAPI_BOOKINGS_CREATE, "v1/bookings", null,
                booking.toJson(Booking.SERIALIZATION_TARGET.SEND_TO_SERVER), callback);
    }

    /** GET v1/bookings/&lt;id&gt;; the response holds `booking` */
    public static int fetchBooking(CompanyConfig fleet, String bookingId, ApiCallback callback) {
        // The id is URL-encoded so that a slash or space in it stays inside one path segment.
        return get(REQUEST_TYPE.PAPI_BOOKINGS_GET, "v1/bookings/" + Uri.encode(bookingId), null, callback);
    }
}
