// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play
// services base, not served here): what ProviderInstaller.installIfNeeded throws when the user can
// repair the services (update, enable). The app only catches it.
package com.google.android.gms.common;

/**
 * Google Play services are present but need an action from the user.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg + " (status " + connectionStatusCode + ")");
    }
}
