// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdLoader, the
// native ad loader. loadAd hands, on the main looper, a placeholder NativeAd (headline "Ad", a
// placeholder image as media, call to action "Open") to the OnNativeAdLoadedListener; an empty ad unit
// fails with code 1, and a load fails with code 3 "No fill" while MobileAds.failNextLoads has
// failures pending. Once the listener has the ad, its impression is reported (onAdImpression and a
// paid event of 0 USD); a click on it (NativeAdView's call to action) reports onAdClicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeAdLoadedListener = builder.nativeAdLoadedListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LoadAdError error = null;
                if (adUnitId == null || adUnitId.isEmpty()) {
                    error = new LoadAdError(1, "Invalid request: empty ad unit ID.", "com.google.android.gms.ads");
                } else if (MobileAds.takeFailedLoad()) {
                    error = new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
                }
                if (error != null) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                    return;
                }
                if (nativeAdLoadedListener != null) {
                    PlaceholderNativeAd ad = new PlaceholderNativeAd();
                    nativeAdLoadedListener.onNativeAdLoaded(ad);
                    // Reported right after the load here, whereas the real loader reports an
                    // impression only once the ad is shown.
                    if (adListener != null) {
                        adListener.onAdImpression();
                    }
                    if (ad.onPaidEventListener != null) {
                        ad.onPaidEventListener.onPaidEvent(new AdValue(0L, "USD", 0));
                    }
                }
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are ignored here, whereas the real loader applies them to its native ads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /** The placeholder native ad: headline "Ad" and a placeholder image. */
    private class PlaceholderNativeAd extends NativeAd {
        private final ResponseInfo responseInfo = new ResponseInfo();
        private final MediaContent mediaContent = new MediaContent() {
        };
        private OnPaidEventListener onPaidEventListener;

        @Override
        public String getHeadline() {
            return "Ad";
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public String getCallToAction() {
            return "Open";
        }

        @Override
        public String getAdvertiser() {
            return null;
        }

        @Override
        public String getStore() {
            return null;
        }

        @Override
        public Double getStarRating() {
            return null;
        }

        @Override
        public MediaContent getMediaContent() {
            return mediaContent;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return responseInfo;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
            this.onPaidEventListener = listener;
        }

        @Override
        public void performClick(Bundle clickData) {
            if (adListener != null) {
                adListener.onAdClicked();
            }
        }
    }
}
