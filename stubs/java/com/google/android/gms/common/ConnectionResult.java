// Stand-in for Google Play Services common (not served by any registry): the availability codes used here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
