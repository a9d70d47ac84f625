// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.MobileAds.
// Initialisation and volume only keep their settings. Test switch: MobileAds.failNextLoads(n)
// makes the next n ad loads (banner AdView, InterstitialAd.load, AdLoader native) fail with
// "No fill" (code 3), so the app's waterfalls and retries can be run; failNextLoads(0) clears it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static boolean initialized;
    private static float appVolume = 1.0f;
    private static boolean appMuted;
    private static int failingLoads;

    private MobileAds() {
    }

    /**
     * Only sets a flag here; the library starts the SDK and its adapters.
     */
    public static void initialize(Context context) {
        synchronized (MobileAds.class) {
            initialized = true;
        }
    }

    public static synchronized void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static synchronized void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    /** Test switch: the next n loads fail with "No fill". */
    public static synchronized void failNextLoads(int n) {
        failingLoads = n;
    }

    /** Stand-in plumbing for the loaders: true (and one failure fewer) while failures are pending. */
    public static synchronized boolean takeFailedLoad() {
        if (failingLoads > 0) {
            failingLoads--;
            return true;
        }
        return false;
    }
}
