package com.dorsavia.passenger.constant;

/**
 * Network constants: request types of the passenger and maps APIs, body formats and timeouts.
 */
public final class CNetwork {

    /** default Volley tag of the API requests */
    public static final String DEFAULT_TAG = "papi";

    /** how long a request may take, seconds and milliseconds */
    public static final int REQUEST_TIMEOUT_SECONDS = 30;
    /**
     * 30 s gives 30000 ms. Change only the seconds value and the milliseconds follow.
     */
    public static final int REQUEST_TIMEOUT_MS = REQUEST_TIMEOUT_SECONDS * 1000;

    /** how long a socket read may take, seconds */
    public static final int SOCKET_READ_TIMEOUT = 30;

    /**
     * Holds constants only and is never instantiated.
     */
    private CNetwork() {
    }

    /** body format: JSON payload, or form parameters */
    public enum REQUEST_FORMAT {
        JSON, FORM
    }

    /** one constant per call; the calls made before login are authorised with the fleet token */
    public enum REQUEST_TYPE {
        PAPI_FLEET_TOKEN(true),
        PAPI_FLEET_CONFIG(true),
        PAPI_VEHICLE_TYPES(true),
        PAPI_AUTH(true),
        PAPI_REFRESH_AUTH_TOKENS(true),
        PAPI_LOGOUT(false),
        PAPI_ACCOUNTS_CREATE(true),
        PAPI_PASSWORD_RESET(true),
        PAPI_PASSWORD_CHANGE(false),
        PAPI_ACCOUNTS_PREFERENCES(false),
        PAPI_LOCATIONS_FARE(false),
        PAPI_VOUCHERS_VALIDATE(false),
        PAPI_BOOKINGS_CREATE(false),
        PAPI_BOOKINGS_GET(false),
        PAPI_CARDS_LIST(false),
        PAPI_CARDS_CREATE(false),
        PAPI_CARDS_DELETE(false),
        MAPS_PLACE_AUTOCOMPLETE(false),
        MAPS_PLACE_DETAILS(false),
        MAPS_PLACE_TEXT_SEARCH(false),
        MAPS_GEOCODE(false);

        /**
         * True only for calls that must work without a logged-in user. All map calls use false.
         */
        private final boolean fleetToken;

        REQUEST_TYPE(boolean fleetToken) {
            this.fleetToken = fleetToken;
        }

        /** @return true if the request is made with the fleet access token (before login) */
        public boolean acceptsFleetAccessToken() {
            return fleetToken;
        }
    }
}
