// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, not served
// here): events, user properties and consent are written to the log (android.util.Log, tag
// "FirebaseAnalytics") instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Logs analytics events and user properties.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<ConsentType, ConsentStatus>(ConsentType.class);

    /** The kinds of consent the app can set. */
    public enum ConsentType {
        ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs the event with its parameters (params may be null).
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("Logging event: name=").append(name).append(", params={");
        if (params != null) {
            boolean first = true;
            for (String key : params.keySet()) {
                if (!first) sb.append(", ");
                sb.append(key).append('=').append(params.get(key));
                first = false;
            }
        }
        sb.append('}');
        synchronized (consent) {
            if (consent.get(ConsentType.ANALYTICS_STORAGE) == ConsentStatus.DENIED) {
                sb.append(" (analytics storage denied)");
            }
        }
        Log.d(TAG, sb.toString());
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "Setting user property: " + name + "=" + value);
    }

    /**
     * Merges the given consent into the current one and logs the result.
     */
    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        synchronized (consent) {
            consent.putAll(consentSettings);
            Log.d(TAG, "Setting consent: " + consent);
        }
    }
}
