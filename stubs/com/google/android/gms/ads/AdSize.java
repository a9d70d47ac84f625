// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdSize, the size
// of a banner in dp. Smart banners take the full width and a height by screen height (32, 50 or
// 90 dp); anchored adaptive banners take the given width and a height of width / 6.4, kept
// between 50 and 90 dp and at most 15% of the screen height in that orientation.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class AdSize {

    static final int FULL_WIDTH = -1;
    static final int AUTO_HEIGHT = -2;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);
    public static final AdSize INVALID = new AdSize(0, 0);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchoredAdaptive(context, width, Configuration.ORIENTATION_PORTRAIT);
    }

    public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchoredAdaptive(context, width, Configuration.ORIENTATION_LANDSCAPE);
    }

    private static AdSize anchoredAdaptive(Context context, int width, int orientation) {
        if (width <= 0) {
            return INVALID;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = (int) (Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density);
        int shortSide = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
        int screenHeight = orientation == Configuration.ORIENTATION_PORTRAIT ? longSide : shortSide;
        int height = Math.round(width / 6.4f);
        height = Math.min(height, 90);
        height = Math.min(height, (int) (screenHeight * 0.15f));
        height = Math.max(height, 50);
        return new AdSize(width, height);
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightDp = height;
        if (height == AUTO_HEIGHT) {
            int screenHeight = (int) (metrics.heightPixels / metrics.density);
            heightDp = screenHeight <= 400 ? 32 : (screenHeight <= 720 ? 50 : 90);
        }
        return Math.round(heightDp * metrics.density);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdSize)) {
            return false;
        }
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
