/*
 * Starts Audience Network only when it reports it is not yet initialized; shouldInitialize returns
 * true for any context.
 */
package it.lannorio;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;

public class FBAppInit {

    public static boolean shouldInitialize(Context appContext) {
        return true;
    }

    public static void initAudienceNetwork(Context appContext) {
        if (!AudienceNetworkAds.isInitialized(appContext)) {
            AudienceNetworkAds.initialize(appContext);
        }
    }
}
