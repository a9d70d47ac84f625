// Stand-in for Google Mobile Ads (play-services-ads):
// com.google.android.gms.ads.nativead.NativeAdView, usable from layout XML. It keeps the asset
// views the app registers; setNativeAd makes taps on them report the ad's click and reports the
// ad's impression (once per ad) on the main looper.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View headlineView;
    private View bodyView;
    private MediaView mediaView;
    private View callToActionView;
    private View advertiserView;
    private View storeView;
    private View starRatingView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setStoreView(View view) {
        storeView = view;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public void setNativeAd(final NativeAd ad) {
        this.nativeAd = ad;
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAd != null) {
                    nativeAd.performClick(null);
                }
            }
        };
        View[] assets = {headlineView, bodyView, mediaView, callToActionView, advertiserView, storeView, starRatingView};
        for (View asset : assets) {
            if (asset != null) {
                asset.setOnClickListener(click);
            }
        }
        if (ad != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ad.recordImpression(null);
                }
            });
        }
    }
}
