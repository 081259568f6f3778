package com.dorsavia.passenger.constant;

import java.util.Locale;

/**
 * Keys of the (encrypted) preferences.
 */
public enum CPrefKeys {
    ACTIVE_USER_IS_LOGGED_IN,
    ACTIVE_USER_ACCOUNT,
    DEVICE_UNIQUE_ID,
    /** holds the encryption key of the card database */
    NORMAL,
    LAST_USER_ID_FOR_CARD_MANAGER;

    /** @return the preference key */
    public String getKeyStr() {
        // Lower-case name, e.g. "device_unique_id". Locale.US keeps it the same on every device.
        // Renaming a constant loses its stored value.
        return name().toLowerCase(Locale.US);
    }
}
