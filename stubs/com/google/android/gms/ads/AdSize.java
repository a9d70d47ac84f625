// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdSize, the size
// of a banner in dp: a smart banner takes the full width, an anchored adaptive one the width it is
// given; both are 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    static final int FULL_WIDTH = -1;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);
    public static final AdSize INVALID = new AdSize(0, 0);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Always 50 dp high here; the library's adaptive height varies with the device.
        return width > 0 ? new AdSize(width, 50) : INVALID;
    }

    public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return getPortraitAnchoredAdaptiveBannerAdSize(context, width);
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && width == ((AdSize) other).width && height == ((AdSize) other).height;
    }
}
