// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base, not
// served here): the status code the app compares the availability check against.
package com.google.android.gms.common;

/**
 * Result codes of a Play services connection or availability check.
 */
public class ConnectionResult {
    /** The services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
