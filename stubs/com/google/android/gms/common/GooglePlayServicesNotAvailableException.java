// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException (Google Play
// services base, not served here): what ProviderInstaller.installIfNeeded throws when the services
// are missing. The app only catches it.
package com.google.android.gms.common;

/**
 * Google Play services are not installed or cannot be used.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, status " + errorCode);
    }
}
