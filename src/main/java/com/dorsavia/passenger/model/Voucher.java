package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * A validated voucher: {code, message}.
 */
public class Voucher {
    private final String code;
    private final String message;

    public Voucher(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** @return the voucher of a validation response {voucher:{code, message}} (or of the voucher itself), null without code */
    public static Voucher fromJson(JSONObject response) {
        // A validation response wraps the voucher under "voucher". A bare voucher object has no
        // such key, so it is read as it stands.
        JSONObject json = response == null ? null : response.optJSONObject("voucher");
        if (json == null) {
            json = response;
        }
        String code = json == null ? null : Json.str(json, "code");
        // When Json.has rejects the code, the result is null rather than a voucher without a code.
        return Json.has(code) ? new Voucher(code, Json.str(json, "message")) : null;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
