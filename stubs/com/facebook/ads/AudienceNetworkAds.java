// Stand-in for Facebook Audience Network (audience-network-sdk): com.facebook.ads.AudienceNetworkAds.
// Initialising only records that it was done; nothing visible happens.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private static boolean initialized;

    private AudienceNetworkAds() {
    }

    public static synchronized boolean isInitialized(Context context) {
        return initialized;
    }

    public static synchronized void initialize(Context context) {
        initialized = true;
    }
}
