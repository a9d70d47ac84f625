// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdView, the banner.
// loadAd fills the view, on the main looper, with a placeholder TextView that says "Ad", then
// reports onAdLoaded, onAdImpression and a paid event of 0 USD (the impression and the paid event
// wait while the view is paused). An empty ad unit fails with code 1 (invalid request); a load
// fails with code 3 (no fill) while MobileAds.failNextLoads has failures pending. A tap on the
// placeholder reports onAdClicked.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loading;
    private boolean paused;
    private boolean impressionPending;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Setting the ID a second time just overwrites it here, whereas the real AdView throws
     * IllegalStateException; the real AdView does the same for a second setAdSize.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The request, including extras such as npa, is ignored here, whereas the real AdView sends it
     * with its ad request.
     */
    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        loading = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                LoadAdError error = null;
                if (adUnitId.isEmpty()) {
                    error = new LoadAdError(1, "Invalid request: empty ad unit ID.", "com.google.android.gms.ads");
                } else if (MobileAds.takeFailedLoad()) {
                    error = new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
                }
                if (error != null) {
                    responseInfo = null;
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(error);
                    }
                    return;
                }
                responseInfo = new ResponseInfo();
                showPlaceholder();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                impressionPending = true;
                reportImpression();
            }
        });
    }

    private void showPlaceholder() {
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        });
        int width = adSize.width == AdSize.FULL_WIDTH ? LayoutParams.MATCH_PARENT
                : Math.round(adSize.width * getResources().getDisplayMetrics().density);
        removeAllViews();
        addView(placeholder, new LayoutParams(width, adSize.getHeightInPixels(getContext()), Gravity.CENTER_HORIZONTAL));
    }

    private void reportImpression() {
        if (!impressionPending || paused) {
            return;
        }
        impressionPending = false;
        if (adListener != null) {
            adListener.onAdImpression();
        }
        if (onPaidEventListener != null) {
            onPaidEventListener.onPaidEvent(new AdValue(0L, "USD", 0));
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        reportImpression();
    }
}
