// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), not the real library.
package com.google.android.gms.common;

/**
 * The result codes of the availability check, with the real library's values.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
