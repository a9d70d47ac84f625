// Stand-in for com.google.android.gms.security.ProviderInstaller (Google Play services base, not
// served here). The real one swaps in the security provider that Play services ships; here the
// platform's own providers stay in place, so there is nothing to install.
package com.google.android.gms.security;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.Provider;
import java.security.Security;

/**
 * Makes sure an up-to-date security provider is installed.
 */
public class ProviderInstaller {
    private static final String TAG = "ProviderInstaller";

    private ProviderInstaller() {
    }

    /**
     * Keeps the platform's providers and logs the one in first place.
     *
     * @throws GooglePlayServicesNotAvailableException when no security provider is installed
     */
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Only checks and logs here; the library installs the provider from Play services.
        Provider[] providers = Security.getProviders();
        if (providers.length == 0) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        Log.d(TAG, "Security provider in use: " + providers[0].getName());
    }
}
