// Stand-in for Google Mobile Ads (play-services-ads):
// com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback, the result of
// InterstitialAd.load; both methods do nothing unless overridden.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
