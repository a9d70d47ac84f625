// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not
// served here): recorded exceptions, log lines, keys and the user id go to the log
// (android.util.Log, tag "FirebaseCrashlytics"); sendUnsentReports logs how many non-fatal reports
// were recorded since the last call.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Records non-fatal exceptions and breadcrumbs for crash reports.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private int unsentReports;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Records a non-fatal report of the exception. A null throwable is ignored, as a warning.
     */
    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        synchronized (this) {
            unsentReports++;
        }
        Log.w(TAG, "Recorded non-fatal exception", throwable);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setUserId(String identifier) {
        Log.d(TAG, "User id: " + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "Custom key: " + key + "=" + value);
    }

    public void sendUnsentReports() {
        int count;
        synchronized (this) {
            count = unsentReports;
            // The count is reset and nothing is sent, unlike Crashlytics, which uploads the stored
            // reports.
            unsentReports = 0;
        }
        Log.i(TAG, "Sending " + count + " unsent report(s)");
    }
}
