// Stand-in for com.google.android.gms.common.GoogleApiAvailabilityLight (Google Play services
// base, not served here). The services the app uses (tasks, Firebase, UMP) are the stand-ins in
// stubs/, present in every build, so the check reports them available.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Google Play services can be used on this device.
 */
public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    GoogleApiAvailabilityLight() {
    }

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    /**
     * Returns {@link ConnectionResult#SUCCESS} when the services can be used.
     *
     * @throws IllegalArgumentException when context is null
     */
    public int isGooglePlayServicesAvailable(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Always SUCCESS here; the library checks the installed services.
        return ConnectionResult.SUCCESS;
    }
}
