/*
 * Offers a static API for creating, loading, preloading and showing native ads in LinearLayout
 * containers, with ad pools held in ConcurrentLinkedQueue. Every method has an empty body or
 * returns a fixed value.
 */
package it.lannorio;

import android.content.Context;
import android.widget.LinearLayout;

import it.lannorio.Ads.NativeAds;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PnutsTaboola {

    public static void loadAd(Context mAppContext, ConcurrentLinkedQueue<Object> mTaboolaAdsPool) { }
    public static void initAds(Context ctx, boolean personalized) { }

    public static void preloadAds(Context mAppContext, ConcurrentLinkedQueue<Object> mAdsPool) {

    }

    public static void adToView(Context ctx, LinearLayout view, Object ad) { }

    public static void showAdInView(Context ctx, LinearLayout view, Object ad, boolean issplit) { }

    /**
     * Returns a new plain Object on each call, whatever the context, container and coordinates.
     */
    public static Object createAd(Context mContext, LinearLayout mContainer, NativeAds.AdCoordinates coordinate) {
        return new Object();
    }

    public static void fetchContent(final Context ctx, final LinearLayout view, final NativeAds.AdCoordinates coordinate) { }

    /**
     * Returns false whatever initAds was given.
     */
    public static boolean isEnabled() {
        return false;
    }
}
