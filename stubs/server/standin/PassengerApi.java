// Stand-in for the fleet's passenger API, in the JSON the app's callbacks read: accounts with salted PBKDF2
// password hashes, expiring access tokens and refresh tokens, fleet data, fares, vouchers, bookings and cards, kept
// in memory and started from data.json.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.ApiError;
import standin.StandInServer.Req;

import static standin.StandInServer.text;

/**
 * Keeps accounts, tokens, bookings, cards and voucher counts in memory, all guarded by the
 * object's lock, and load resets them from data.json. handle routes on "METHOD path": fleet
 * credentials or a refresh token get a new access token, with a refresh token good for one use.
 * Every other call needs an unexpired access_token in the query, and a fleet token reaches only
 * the config, vehicle type, login, sign-up and reset calls. expireAccessTokens and
 * setBookingStatus let other code age tokens and move a booking through the listed phases.
 */
final class PassengerApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> PHASES =
            List.of("draft", "incoming", "accepted", "arrived", "started", "completed", "cancelled");

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        String email, firstName, lastName, phone;
        JSONObject address;
        byte[] salt, hash;
        final Map<String, JSONObject> cards = new LinkedHashMap<>();
    }

    private static final class Token {
        final Account account; // null for a fleet token
        final String refresh;
        long expiresAt;

        Token(Account account, String refresh, long expiresAt) {
            this.account = account;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }
    }

    private JSONObject data;
    private JSONObject config;
    private long tokenLifetimeSeconds;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    private final Map<String, Account> bookingOwners = new HashMap<>();
    private final Map<String, Integer> voucherUses = new HashMap<>();
    private int nextReference;

    PassengerApi(JSONObject data) {
        load(data);
    }

    synchronized void load(JSONObject data) {
        try {
            this.data = data;
            config = data.getJSONObject("config");
            tokenLifetimeSeconds = data.getLong("token_lifetime_seconds");
            accounts.clear();
            accessTokens.clear();
            refreshTokens.clear();
            bookings.clear();
            bookingOwners.clear();
            voucherUses.clear();
            JSONArray vouchers = data.getJSONArray("vouchers");
            for (int i = 0; i < vouchers.length(); i++) {
                voucherUses.put(vouchers.getJSONObject(i).getString("code"), vouchers.getJSONObject(i).getInt("uses_left"));
            }
            nextReference = 1001;
        } catch (JSONException e) {
            throw new IllegalStateException("data.json is incomplete", e);
        }
    }

    synchronized void expireAccessTokens(String email) {
        for (Token token : accessTokens.values()) {
            if (email == null ? token.account == null : token.account != null && token.account.email.equalsIgnoreCase(email)) {
                token.expiresAt = System.currentTimeMillis() - 1;
            }
        }
    }

    synchronized void setBookingStatus(String bookingId, String status) {
        JSONObject booking = bookings.get(bookingId);
        if (booking == null || status == null || !PHASES.contains(status.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unknown booking " + bookingId + " or status " + status);
        }
        try {
            booking.put("status", status.toLowerCase(Locale.ROOT));
            booking.put("last_modified", Math.max(System.currentTimeMillis(), booking.getLong("last_modified") + 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized JSONObject handle(Req r) throws Exception {
        String call = r.method + " " + r.path;
        if (call.equals("POST v1/fleet/token")) {
            JSONObject fleet = data.getJSONObject("fleet");
            if (!fleet.getString("client_id").equals(r.param("client_id"))
                    || !fleet.getString("client_secret").equals(r.param("client_secret"))) {
                throw new ApiError(403, "Unknown fleet client");
            }
            return issue(null);
        }
        if (call.equals("POST v1/auth/refresh")) {
            Account account = refreshTokens.remove(String.valueOf(r.param("refresh_token")));
            if (account == null) {
                throw new ApiError(403, "The refresh token is not valid; please log in again");
            }
            return issue(account);
        }
        String tokenValue = r.query.get("access_token");
        Token token = tokenValue == null ? null : accessTokens.get(tokenValue);
        if (token == null) {
            throw new ApiError(401, tokenValue == null ? "An access token is required" : "Unknown access token");
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "The access token has expired");
        }
        switch (call) { // the calls made before login: a fleet token (or a user token) will do
            case "GET v1/fleet/config":
                return new JSONObject().put("config", config);
            case "GET v1/fleet/vehicle_types":
                JSONArray types = new JSONArray();
                JSONArray all = data.getJSONArray("vehicle_types");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject t = all.getJSONObject(i);
                    types.put(new JSONObject().put("id", t.get("id")).put("code", t.get("code")).put("name", t.get("name"))
                            .put("passenger_limit", t.get("passenger_limit")).put("luggage_limit", t.get("luggage_limit"))
                            .put("active", t.get("active")));
                }
                return new JSONObject().put("vehicle_types", types);
            case "POST v1/auth":
                Account account = find(r.param("email"));
                if (account == null || !matches(account, r.param("password"))) {
                    throw new ApiError(403, "Wrong email or password");
                }
                return issue(account);
            case "POST v1/accounts":
                return register(r.body);
            case "POST v1/accounts/password_reset":
                if (find(r.param("email")) == null) {
                    throw new ApiError(404, "No account with this email address");
                }
                return new JSONObject();
            default:
                break;
        }
        Account user = token.account;
        if (user == null) {
            throw new ApiError(401, "This call needs a passenger's access token");
        }
        switch (call) {
            case "POST v1/auth/logout":
                accessTokens.remove(tokenValue);
                refreshTokens.remove(token.refresh);
                return new JSONObject();
            case "POST v1/accounts/password":
                String email = r.param("email");
                if ((email != null && !email.equalsIgnoreCase(user.email)) || !matches(user, r.param("old_password"))) {
                    throw new ApiError(403, "The current password is wrong");
                }
                setPassword(user, r.param("new_password"));
                return new JSONObject();
            case "GET v1/accounts/preferences":
                return new JSONObject().put("account", accountJson(user));
            case "POST v1/accounts/preferences":
                updateProfile(user, r.body);
                return new JSONObject().put("account", accountJson(user));
            case "POST v1/locations/fare":
                return new JSONObject().put("fare", fare(r.body, true));
            case "POST v1/vouchers/validate":
                JSONObject voucher = voucher(r.param("code"));
                return new JSONObject().put("voucher", new JSONObject()
                        .put("code", voucher.getString("code")).put("message", voucher.getString("message")));
            case "POST v1/bookings":
                return new JSONObject().put("booking", createBooking(user, r.body));
            case "GET v1/cards":
                return new JSONObject().put("cards", new JSONArray(user.cards.values()));
            case "POST v1/cards":
                return new JSONObject(createCard(user, r).toString());
            default:
                break;
        }
        if (r.method.equals("GET") && r.path.startsWith("v1/bookings/")) {
            String id = r.path.substring("v1/bookings/".length());
            if (bookingOwners.get(id) != user) {
                throw new ApiError(404, "Unknown booking");
            }
            return new JSONObject().put("booking", bookings.get(id));
        }
        if (r.method.equals("DELETE") && r.path.startsWith("v1/cards/")) {
            JSONObject removed = user.cards.remove(r.path.substring("v1/cards/".length()));
            if (removed == null) {
                throw new ApiError(404, "Unknown card");
            }
            if (removed.getBoolean("is_default") && !user.cards.isEmpty()) {
                user.cards.values().iterator().next().put("is_default", true);
            }
            return new JSONObject();
        }
        throw new ApiError(404, "Unknown call " + call);
    }

    // ---- accounts and tokens

    private JSONObject issue(Account account) throws JSONException {
        String access = randomToken();
        String refresh = account == null ? null : randomToken();
        accessTokens.put(access, new Token(account, refresh, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        JSONObject reply = new JSONObject().put("access_token", access).put("expires_in", tokenLifetimeSeconds);
        if (account != null) {
            refreshTokens.put(refresh, account);
            reply.put("refresh_token", refresh).put("account", accountJson(account));
        }
        return reply;
    }

    private JSONObject register(JSONObject body) throws Exception {
        Account account = new Account();
        updateProfile(account, body);
        if (account.email == null) {
            throw new ApiError(400, "An email address is required");
        }
        setPassword(account, text(body, "password"));
        accounts.add(account);
        return issue(account);
    }

    private void updateProfile(Account account, JSONObject body) throws JSONException {
        if (body.has("email")) {
            String email = text(body, "email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiError(400, "The email address is not valid");
            }
            Account owner = find(email);
            if (owner != null && owner != account) {
                throw new ApiError(409, "An account with this email address already exists");
            }
            account.email = email;
        }
        account.firstName = body.has("first_name") ? text(body, "first_name") : account.firstName;
        account.lastName = body.has("last_name") ? text(body, "last_name") : account.lastName;
        account.phone = body.has("phone") ? text(body, "phone") : account.phone;
        account.address = body.has("address") ? body.optJSONObject("address") : account.address;
    }

    private Account find(String email) {
        for (Account account : accounts) {
            if (email != null && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject accountJson(Account a) throws JSONException {
        return new JSONObject().put("id", a.id).put("email", a.email).put("first_name", a.firstName)
                .put("last_name", a.lastName).put("phone", a.phone).put("address", a.address);
    }

    private static void setPassword(Account account, String password) {
        if (password == null || password.length() < 4) {
            throw new ApiError(400, "The password needs at least 4 characters");
        }
        account.salt = new byte[16];
        RANDOM.nextBytes(account.salt);
        account.hash = hash(password, account.salt);
    }

    private static boolean matches(Account account, String password) {
        return password != null && MessageDigest.isEqual(account.hash, hash(password, account.salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- fares, vouchers, bookings

    /** The fare of a fare or booking request: {total_cost, currency, formatted_total_cost, eta}. */
    private JSONObject fare(JSONObject request, boolean dropoffRequired) throws JSONException {
        JSONObject pickup = request.optJSONObject("pickup");
        JSONObject dropoff = request.optJSONObject("dropoff");
        if (pickup == null) {
            throw new ApiError(400, "A pickup address is required");
        }
        if (dropoff == null && dropoffRequired && "REQUIRED".equals(config.getString("dropoff_mode"))) {
            throw new ApiError(400, "A destination is required");
        }
        JSONObject type = vehicleType(text(request, "vehicle_type"));
        double km = dropoff == null ? 0
                : StandInServer.km(pickup.getDouble("lat"), pickup.getDouble("lng"), dropoff.getDouble("lat"), dropoff.getDouble("lng"));
        BigDecimal cost = BigDecimal.valueOf(type.getDouble("base_fare") + km * type.getDouble("per_km"));
        String code = text(request, "voucher");
        Integer uses = code == null ? null : voucherUses.get(code.toUpperCase(Locale.ROOT));
        if (uses != null && uses > 0 && config.getBoolean("voucher_enabled")) {
            JSONObject voucher = voucher(code);
            cost = voucher.has("percent_off")
                    ? cost.multiply(BigDecimal.valueOf(100 - voucher.getDouble("percent_off"))).divide(BigDecimal.valueOf(100))
                    : cost.subtract(BigDecimal.valueOf(voucher.getDouble("amount_off")));
        }
        cost = cost.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        String locale = text(request, "locale");
        NumberFormat format = NumberFormat.getCurrencyInstance(
                Locale.forLanguageTag(locale == null ? "en-US" : locale.replace('_', '-')));
        format.setCurrency(Currency.getInstance(config.getString("currency")));
        // Estimated pickup: from the requested time (or now) plus the drive from the fleet's centre at 30 km/h.
        long now = System.currentTimeMillis();
        long start = request.isNull("pickup_time") ? now : Math.max(now, request.getLong("pickup_time"));
        double toPickup = StandInServer.km(config.getDouble("default_latitude"), config.getDouble("default_longitude"),
                pickup.getDouble("lat"), pickup.getDouble("lng"));
        return new JSONObject().put("total_cost", cost.doubleValue()).put("currency", config.getString("currency"))
                .put("formatted_total_cost", format.format(cost)).put("eta", start + (3 + Math.round(toPickup * 2)) * 60000L);
    }

    private JSONObject vehicleType(String code) throws JSONException {
        String wanted = code == null || code.equalsIgnoreCase("any") ? data.getString("default_vehicle_type") : code;
        JSONArray types = data.getJSONArray("vehicle_types");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("code").equalsIgnoreCase(wanted)) {
                return types.getJSONObject(i);
            }
        }
        throw new ApiError(400, "Unknown vehicle type " + code);
    }

    private JSONObject voucher(String code) throws JSONException {
        if (!config.getBoolean("voucher_enabled")) {
            throw new ApiError(400, "This fleet takes no vouchers");
        }
        JSONArray vouchers = data.getJSONArray("vouchers");
        for (int i = 0; code != null && i < vouchers.length(); i++) {
            JSONObject voucher = vouchers.getJSONObject(i);
            if (voucher.getString("code").equalsIgnoreCase(code.trim())) {
                if (voucherUses.get(voucher.getString("code")) <= 0) {
                    throw new ApiError(404, "This voucher has been used up");
                }
                return voucher;
            }
        }
        throw new ApiError(404, "Unknown voucher");
    }

    private JSONObject createBooking(Account user, JSONObject request) throws JSONException {
        boolean draft = "draft".equalsIgnoreCase(text(request, "status"));
        JSONObject fare = fare(request, !draft);
        JSONObject type = vehicleType(text(request, "vehicle_type"));
        long now = System.currentTimeMillis();
        Long pickupTime = request.isNull("pickup_time") ? null : request.getLong("pickup_time");
        if (pickupTime != null && (config.getBoolean("pickup_asap_only")
                || pickupTime < now + (config.getLong("pickup_min_offset_minutes") - 5) * 60000L
                || pickupTime > now + (config.getLong("pickup_max_offset_minutes") + 5) * 60000L)) {
            throw new ApiError(400, "The pickup time is outside the times this fleet takes bookings for");
        }
        int passengers = request.optInt("passengers", config.getInt("default_passengers"));
        if (passengers > type.getInt("passenger_limit")) {
            throw new ApiError(400, "A " + type.getString("name") + " takes at most " + type.getInt("passenger_limit") + " passengers");
        }
        String method = request.isNull("payment_method") ? config.getString("payment_method") : request.getString("payment_method");
        String cardId = text(request, "card_id");
        if (method.equals("CREDIT_CARD") ? !config.getBoolean("card_allowed") || !user.cards.containsKey(String.valueOf(cardId))
                : method.equals("CASH") ? !config.getBoolean("cash_allowed") || config.getBoolean("paypal_only")
                : !method.equals("PAYPAL")) {
            throw new ApiError(400, "Payment method " + method + (cardId == null ? "" : " with card " + cardId) + " is not accepted");
        }
        String notes = text(request, "notes");
        if (notes != null && (!config.getBoolean("notes_enabled") || notes.length() > config.getInt("max_notes_length"))) {
            throw new ApiError(400, "Notes may have at most " + config.getInt("max_notes_length") + " characters");
        }
        String code = text(request, "voucher");
        if (code != null) {
            code = voucher(code).getString("code");
            if (!draft) {
                voucherUses.put(code, voucherUses.get(code) - 1);
            }
        }
        Object eta = fare.remove("eta");
        JSONObject booking = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("reference", "DRS-" + nextReference++).put("status", draft ? "draft" : "incoming")
                .put("last_modified", now).put("pickup", request.getJSONObject("pickup"))
                .put("dropoff", request.optJSONObject("dropoff")).put("pickup_time", pickupTime)
                .put("passengers", passengers).put("luggage", request.optInt("luggage", config.getInt("default_luggage")))
                .put("vehicle_type", type.getString("code")).put("payment_method", method)
                .put("card_id", method.equals("CREDIT_CARD") ? cardId : null).put("notes", notes).put("voucher", code)
                .put("fare", fare).put("eta", eta);
        bookings.put(booking.getString("id"), booking);
        bookingOwners.put(booking.getString("id"), user);
        return booking;
    }

    // ---- cards

    private JSONObject createCard(Account user, Req r) throws JSONException {
        String number = String.valueOf(r.param("number")).replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw new ApiError(400, "The card number is not valid");
        }
        String holder = r.param("holder_name");
        if (holder == null) {
            throw new ApiError(400, "The card holder's name is required");
        }
        if (!String.valueOf(r.param("cvv")).matches("\\d{3,4}")) {
            throw new ApiError(400, "The security code is not valid");
        }
        int month = Integer.parseInt(String.valueOf(r.param("exp_month")));
        int year = Integer.parseInt(String.valueOf(r.param("exp_year")));
        year = year < 100 ? year + 2000 : year;
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
            throw new ApiError(400, "The card has expired or its expiry date is not valid");
        }
        JSONObject card = new JSONObject().put("id", UUID.randomUUID().toString()).put("holder_name", holder)
                .put("last4", number.substring(number.length() - 4)).put("brand", brand(number))
                .put("exp_month", month).put("exp_year", year).put("is_default", user.cards.isEmpty());
        user.cards.put(card.getString("id"), card);
        return card;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "visa";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "mastercard";
        }
        return two == 34 || two == 37 ? "amex" : "card";
    }
}
