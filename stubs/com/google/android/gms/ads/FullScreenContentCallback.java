// Stand-in for Google Mobile Ads (play-services-ads):
// com.google.android.gms.ads.FullScreenContentCallback, the events of a shown interstitial; every
// method does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
