package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * The passenger's account: the API's {id, email, first_name, last_name, phone, address}, the tokens and,
 * in memory only, the password.
 */
public class UserAccount {

    /**
     * Selects which fields isValid requires.
     */
    public enum VALIDATION_TARGET {
        /** holds what a token refresh needs: id or email, and the refresh token */
        REFRESH_AUTH_TOKEN,
        /** holds what a login needs: email and password */
        LOGIN
    }

    public enum SERIALIZATION_TARGET {
        /** every field but the password: account, access_token, refresh_token, expires_at */
        PERSIST_TO_DEVICE,
        /** the profile fields sent to the server: first_name, last_name, email, phone, address */
        SEND_TO_SERVER
    }

    private String id;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private Address address;
    private String password;
    private String accessToken;
    private String refreshToken;
    private Long expiresAt;

    private UserAccount() {
    }

    /** @return an account for logging in, null if email or password is empty */
    public static UserAccount createForLogin(String email, String password) {
        // Both email and password must be non-empty, else no account is created.
        if (!Json.has(email) || !Json.has(password)) {
            return null;
        }
        UserAccount account = new UserAccount();
        account.email = email;
        account.password = password;
        return account;
    }

    /** @return an account for registering, null if email or password is empty */
    public static UserAccount createForRegistration(String firstName, String lastName, String email, String phoneNum,
                                                    String password) {
        // Only email and password are checked; name and phone may be null or empty.
        UserAccount account = createForLogin(email, password);
        if (account != null) {
            account.firstName = firstName;
            account.lastName = lastName;
            account.phone = phoneNum;
        }
        return account;
    }

    /** @return the account of toJson(PERSIST_TO_DEVICE) or of an API `account`, null for null */
    public static UserAccount fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        UserAccount account = new UserAccount();
        // Tokens are read only here, not in updateFromJson, so profile updates leave them
        // untouched.
        account.updateFromJson(json);
        account.accessToken = Json.str(json, "access_token");
        account.refreshToken = Json.str(json, "refresh_token");
        // An absent expires_at gives null, an unknown expiry.
        account.expiresAt = Json.lng(json, "expires_at");
        return account;
    }

    public JSONObject toJson(SERIALIZATION_TARGET target) {
        JSONObject json = new JSONObject();
        // Id and tokens are written only for the device; neither target writes the password.
        if (target == SERIALIZATION_TARGET.PERSIST_TO_DEVICE) {
            Json.put(json, "id", id);
            Json.put(json, "access_token", accessToken);
            Json.put(json, "refresh_token", refreshToken);
            Json.put(json, "expires_at", expiresAt);
        }
        Json.put(json, "email", email);
        Json.put(json, "first_name", firstName);
        Json.put(json, "last_name", lastName);
        Json.put(json, "phone", phone);
        // No address leaves the key out.
        return Json.put(json, "address", address == null ? null : address.toJson());
    }

    /** updates the profile fields present in an API `account`; false for null */
    public boolean updateFromJson(JSONObject account) {
        if (account == null) {
            return false;
        }
        // A present key overwrites, and JSON null clears the field; an absent key keeps it.
        id = account.has("id") ? Json.str(account, "id") : id;
        email = account.has("email") ? Json.str(account, "email") : email;
        firstName = account.has("first_name") ? Json.str(account, "first_name") : firstName;
        lastName = account.has("last_name") ? Json.str(account, "last_name") : lastName;
        phone = account.has("phone") ? Json.str(account, "phone") : phone;
        if (account.has("address")) {
            // The address may arrive as an object or as plain text; text becomes an Address built
            // from it, and null or empty text clears the address.
            JSONObject a = account.optJSONObject("address");
            String text = Json.str(account, "address");
            address = a != null ? Address.fromJson(a) : (Json.has(text) ? new Address(text, null) : null);
        }
        return true;
    }

    /**
     * @param response the response of the profile call, holding `account`
     * @return false if it holds no account or another user's
     */
    public boolean updatePreferences(JSONObject response) {
        JSONObject account = response == null ? null : response.optJSONObject("account");
        if (account == null) {
            return false;
        }
        String newId = Json.str(account, "id");
        // Refused only when both ids are non-empty and differ; a response without id, or an
        // account without id yet, is accepted.
        if (hasId() && Json.has(newId) && !id.equals(newId)) {
            return false;
        }
        return updateFromJson(account);
    }

    public boolean isValid(VALIDATION_TARGET target) {
        if (target == VALIDATION_TARGET.LOGIN) {
            return hasEmail() && Json.has(password);
        }
        // A refresh needs the refresh token plus either id or email to name the user.
        return (hasId() || hasEmail()) && hasRefreshToken();
    }

    /** stores the tokens of a login or refresh; a null refresh token keeps the current one */
    public void setTokens(String access, String refresh, long expiresInSeconds) {
        accessToken = access;
        // An empty string is not null and does replace the current token.
        if (refresh != null) {
            refreshToken = refresh;
        }
        // Stored as absolute epoch millis: 3600 s from now gives now + 3 600 000 ms.
        expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000L;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean hasRefreshToken() {
        return Json.has(refreshToken);
    }

    /** @return when the access token expires (epoch millis), or null */
    public Long getExpiresAt() {
        return expiresAt;
    }

    /** @return the password given for login or registration (never persisted), or null */
    public String getPassword() {
        return password;
    }

    public boolean hasId() {
        return Json.has(id);
    }

    public String getId() {
        return id;
    }

    public boolean hasEmail() {
        return Json.has(email);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean hasFirstName() {
        return Json.has(firstName);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public boolean hasLastName() {
        return Json.has(lastName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean hasPhone() {
        return Json.has(phone);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean hasAddress() {
        return address != null;
    }

    public Address getAddress() {
        return address;
    }

    /** sets the address returned by getAddress() */
    public void setPlace(Address place) {
        this.address = place;
    }

    @Override
    public String toString() {
        // Shows only id and email; password and tokens never appear here.
        return "UserAccount " + id + " <" + email + ">";
    }
}
