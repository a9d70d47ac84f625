/*
 * Places native ads into feed slots, each named by a feed index and a position, using AdMob native
 * ads or, when enabled, Taboola units. A caller gets the shared instance, calls initAds once the
 * activity and ads manager are known, then calls showNativeAd for each slot. Calls made before
 * initAds are queued and replayed. Loaded AdMob ads and slots waiting for one meet in two queues:
 * whichever arrives second pairs with the oldest item in the other queue. Each pairing is recorded
 * so the same slot later shows the same ad, and failed loads retry along a High, Medium, base ad
 * unit chain.
 */
package it.lannorio.Ads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import it.lannorio.AdsAdMob;
import it.lannorio.MobileServices;
import it.lannorio.PnutsTaboola;
import it.lannorio.globals.Globals;
import it.lannorio.globals.ThemeVariables;
import it.lannorio.models.FeedInfo;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAds {
    public static final String TAG = "NativeAds";

    /**
     * Ad unit the current loader was built with. loadNativeAds sets it and a successful load
     * clears it to null, so a non-null value at the next unit choice means the previous load
     * failed.
     */
    private String adLoaderAdId = null;

    public NativeAds(Context context) {}
    private static NativeAds ourInstance;
    /**
     * Creates the single instance on first use; the context is not kept. Each call replaces
     * handler with a new Handler on the calling thread's looper, so the delayed loads in loadAd
     * run on the thread that last called this.
     */
    public static NativeAds getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new NativeAds(context);
        ourInstance.handler = new Handler();
        return ourInstance;
    }

    private AdLoader adLoader;

    /**
     * Set by initAds. Until then showNativeAd queues requests and both loadAd methods return
     * without loading.
     */
    private boolean initDone = false;

    private ThemeVariables mThemeVariables;

    private LannorioRssReaderActivity pnActivity;

    private Handler handler;

    /**
     * A slot that has been given an ad: idx and position identify the slot, and ad holds either a
     * NativeAd or a Taboola object. loaded is set true only when addAd pairs an ad with a waiting
     * slot, and false for Taboola ads when they are created.
     */
    public static class AdCoordinates {
        public int idx;
        public int position;
        public Object ad;
        public boolean loaded;
    }

    /**
     * A slot waiting for an AdMob ad, with the layout to fill once addAd receives one.
     */
    public static class ViewCoordinates {
        int idx;
        int position;
        LinearLayout layout;
    }

    /**
     * Slots already given an ad. showNativeAd searches them linearly, so a view rebound with the
     * same idx and position shows the same ad again.
     */
    ArrayList<AdCoordinates> coordinates = new ArrayList<>();
    /**
     * Slots waiting for an AdMob ad; addAd serves them oldest first.
     */
    ConcurrentLinkedQueue<ViewCoordinates> admobviews = new ConcurrentLinkedQueue<>();
    /**
     * Loaded AdMob ads not yet shown; showNativeAd takes the oldest.
     */
    ConcurrentLinkedQueue<Object> admobads = new ConcurrentLinkedQueue<>();

    /**
     * Binds NativeAd objects through admobAdToView and anything else through Taboola. When Taboola
     * is disabled, a non-AdMob ad is not shown.
     */
    public void adToView(Context context, LinearLayout layout, AdCoordinates newAd) {
        if (newAd.ad instanceof NativeAd) {
            admobAdToView(context, layout, newAd);
        } else if (PnutsTaboola.isEnabled()) {
            PnutsTaboola.adToView(context,layout,newAd);
        }
    }
    /**
     * Pairs a newly loaded ad with the oldest waiting slot, or keeps it in admobads if no slot
     * waits. It then requests another ad only when the buffer is empty: an ad handed to a slot
     * triggers a new load, while an ad that was stored does not.
     */
    public void addAd(Context context, NativeAd nativeAd) {
        ViewCoordinates vcoordinates = admobviews.poll();
        if (vcoordinates == null)
            admobads.add(nativeAd);
        else {
            AdCoordinates coordinates = new AdCoordinates();
            coordinates.idx = vcoordinates.idx;
            coordinates.position = vcoordinates.position;
            coordinates.ad = nativeAd;
            coordinates.loaded = true;
            this.coordinates.add(coordinates);
            adToView(context, vcoordinates.layout, coordinates);
        }

        if (admobads.size()<1)
            loadAd(context);
    }

    /**
     * Shows the slot's card and fills the AdMob layout inside it from the ad's assets, registering
     * each asset view with the NativeAdView.
     */
    public void admobAdToView(Context context, LinearLayout layout, AdCoordinates ad) {

        NativeAd nativeAd = (NativeAd) ad.ad;

        layout.setVisibility(View.VISIBLE);

        CardView cardView = layout.findViewById(R.id.card_view_ads);
        cardView.setVisibility(View.VISIBLE);

        NativeAdView adView = cardView.findViewById(R.id.native_ad_view);
        // Without a NativeAdView there is nothing to bind, so the layout and card stay visible but
        // empty.
        if (adView == null) {
            return;
        }


        TextView headlineView = adView.findViewById(R.id.ad_headline);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = adView.findViewById(R.id.ad_body);
        if (bodyView != null) {
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);
            bodyView.setVisibility(View.VISIBLE);
        }

        MediaView nativeMediaView = adView.findViewById(R.id.ad_media);
        if (nativeMediaView != null) {
            adView.setMediaView(nativeMediaView);
            nativeMediaView.setVisibility(View.VISIBLE);
        }

        MediaContent mediaContent = nativeAd.getMediaContent();
        if (mediaContent != null && nativeMediaView != null) {
            nativeMediaView.setMediaContent(mediaContent);
            nativeMediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);

            nativeMediaView.setVisibility(View.VISIBLE);
            // The SDK adds its image view to the media view as a child later on. Setting adjust
            // view bounds on that child lets its bounds follow the image's aspect ratio.
            nativeMediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        ((ImageView)child).setAdjustViewBounds(true);
                    }
                }
                @Override
                public void onChildViewRemoved(View parent, View child) {}
            });
        }

        // Get the callToAction
        String callToAction = nativeAd.getCallToAction();
        // The button is filled and registered only when the ad has a call to action; otherwise it
        // keeps its previous text.
        if (callToAction != null) {
            Button cta = adView.findViewById(R.id.itemCallToAction);
            if (cta != null) {
                cta.setText(callToAction);
                adView.setCallToActionView(cta);
            }
        }

        // Get advertiser / store
        String advertiser = nativeAd.getAdvertiser();
        String store = nativeAd.getStore();

        TextView storeView = adView.findViewById(R.id.secondaryView);
        if (storeView != null) {

            // The secondary line shows the advertiser if present, else the store, else an empty
            // string. The view is registered as the advertiser or store view to match, and is not
            // registered when both are empty.
            if (!TextUtils.isEmpty(advertiser)) {
                adView.setAdvertiserView(storeView);
            } else if (!TextUtils.isEmpty(store)) {
                adView.setStoreView(storeView);
                advertiser = store;
            } else {
                advertiser = "";
            }

            Double starRating = nativeAd.getStarRating();
            RatingBar ratingView = adView.findViewById(R.id.rating_bar);

            // A positive star rating replaces the secondary text with the rating bar. A null or
            // zero rating, or a missing bar, shows the text instead. Example: a rating of 4.5
            // hides storeView and sets the bar to 4.5f.
            if (ratingView != null && starRating != null && starRating > 0){
                storeView.setVisibility(View.GONE);
                ratingView.setVisibility(View.VISIBLE);
                ratingView.setRating(starRating.floatValue());
                adView.setStarRatingView(ratingView);
            } else {
                storeView.setText(advertiser);
                storeView.setVisibility(View.VISIBLE);
                if (ratingView != null)
                    ratingView.setVisibility(View.GONE);
            }
        }

        // This comes after every asset view is registered, so the SDK tracks clicks and
        // impressions on all of them.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Chooses the ad unit for the next loader from string resources, using the personalized or
     * non-personalized set according to the ads manager's consent level. With no previous unit it
     * takes High if non-empty, else Medium if non-empty, else the base id. A getString that throws
     * leaves the candidate null, so that candidate is skipped. It reads the mAdsImpl field, so
     * initAds must have set it first.
     */
    public String determineNativeAdsAdUnitID(LannorioRssReaderActivity context) {
        String adId = null;
        if (adLoaderAdId == null) {
            if (mAdsImpl.consentLevel == AdsManager.ADS_PERSONALIZED) {
                String nativePersonalizedAdHighAdId = null;
                try {
                    nativePersonalizedAdHighAdId = context.getString(R.string.AdMobNativeAdsPersIDHigh);
                } catch (Exception ike) {
                }
                if (nativePersonalizedAdHighAdId != null && !nativePersonalizedAdHighAdId.isEmpty()) {
                    adId = nativePersonalizedAdHighAdId;
                } else {
                    nativePersonalizedAdHighAdId = null;
                    try {
                        nativePersonalizedAdHighAdId = context.getString(R.string.AdMobNativeAdsPersIDMedium);
                    } catch (Exception ike) {
                    }
                }

                // The variable now holds either the High id that was kept or the Medium id read
                // just above, so this single check covers both cases.
                if (nativePersonalizedAdHighAdId != null && !nativePersonalizedAdHighAdId.isEmpty())
                    adId = nativePersonalizedAdHighAdId;
                else
                    adId = context.getString(R.string.AdMobNativeAdsPersID);
            } else {
                String nativeNonPersonalizedAdHighAdId = null;
                try {
                    nativeNonPersonalizedAdHighAdId = context.getString(R.string.AdMobNativeAdsNonPersIDHigh);
                } catch (Exception ike) {
                }

                // Same chain as the personalized branch, using the non-personalized resources.
                if (nativeNonPersonalizedAdHighAdId != null && !nativeNonPersonalizedAdHighAdId.isEmpty()) {
                    adId = nativeNonPersonalizedAdHighAdId;
                } else {
                    nativeNonPersonalizedAdHighAdId = null;
                    try {
                        nativeNonPersonalizedAdHighAdId = context.getString(R.string.AdMobNativeAdsNonPersIDMedium);
                    } catch (Exception ike) {
                    }
                }

                if (nativeNonPersonalizedAdHighAdId != null && !nativeNonPersonalizedAdHighAdId.isEmpty())
                    adId = nativeNonPersonalizedAdHighAdId;
                else
                    adId = context.getString(R.string.AdMobNativeAdsNonPersID);
            }
        } else {
            // A previous unit is still set here, which means the last load did not succeed,
            // because onNativeAdLoaded clears it. When that unit is not High, the base id is
            // chosen. After High, Medium is chosen, with the base id as the fallback.
            // Example: if High fails, the next try uses Medium; if Medium then fails, the next try
            // uses the base id.
            if (mAdsImpl.consentLevel == AdsManager.ADS_PERSONALIZED) {
                String nativePersonalizedAdHighAdId = null;
                try {
                    nativePersonalizedAdHighAdId = context.getString(R.string.AdMobNativeAdsPersIDHigh);
                } catch (Exception ike) {
                }
                if (!adLoaderAdId.equals(nativePersonalizedAdHighAdId)) {
                    adId = context.getString(R.string.AdMobNativeAdsPersID);
                } else {
                    String nativePersonalizedAdMediumAdId = null;
                    try {
                        nativePersonalizedAdMediumAdId = context.getString(R.string.AdMobNativeAdsPersIDMedium);
                    } catch (Exception ike) {
                    }

                    if (nativePersonalizedAdMediumAdId != null && !nativePersonalizedAdMediumAdId.isEmpty())
                        adId = nativePersonalizedAdMediumAdId;
                    else
                        adId = context.getString(R.string.AdMobNativeAdsPersID);
                }
            } else {
                String nativeNonPersonalizedAdHighAdId = null;
                try {
                    nativeNonPersonalizedAdHighAdId = context.getString(R.string.AdMobNativeAdsNonPersIDHigh);
                } catch (Exception ike) {
                }
                if (!adLoaderAdId.equals(nativeNonPersonalizedAdHighAdId)) {
                    adId = context.getString(R.string.AdMobNativeAdsNonPersID);
                } else {
                    String nativeNonPersonalizedAdMediumAdId = null;
                    try {
                        nativeNonPersonalizedAdMediumAdId = context.getString(R.string.AdMobNativeAdsNonPersIDMedium);
                    } catch (Exception ike) {
                    }
                    if (nativeNonPersonalizedAdMediumAdId != null && !nativeNonPersonalizedAdMediumAdId.isEmpty())
                        adId = nativeNonPersonalizedAdMediumAdId;
                    else
                        adId = context.getString(R.string.AdMobNativeAdsNonPersID);
                }
            }
        }

        return adId;
    }

    /**
     * Ads manager passed to initAds. Its consent level selects the ad unit set, and when it is an
     * AdsAdMob it also builds the ad requests.
     */
    private AdsManager mAdsImpl;

    /**
     * Taboola requests made before initAds; initAds replays them when Taboola is to be shown.
     */
    private final ConcurrentLinkedQueue<TaboolaToLoad> taboolastoload = new ConcurrentLinkedQueue<>();

    public static class TaboolaToLoad {
        public Context context;
        public int idx;
        public int position;
        public LinearLayout layout;
    }

    /**
     * Order matters here. mAdsImpl and mThemeVariables must be set before loadNativeAds, which
     * reads both, and initDone must be true before loadAd, which otherwise returns early. The
     * loader is built without loading, so the final loadAd makes the first request. Slots already
     * queued in admobviews are then filled as ads arrive through addAd.
     */
    public void initAds(LannorioRssReaderActivity context, AdsManager ads) {

        mAdsImpl = ads;

        this.pnActivity = context;

        mThemeVariables = new ThemeVariables(context);

        Globals globals = Globals.getInstance();

        boolean showTaboola = globals.shouldShowTaboolas(context) && PnutsTaboola.isEnabled();
        boolean showNatives = globals.shouldShowNatives(context);

        if (showTaboola) {
            PnutsTaboola.initAds(context, ads.consentLevel == AdsManager.ADS_PERSONALIZED);
        }

        if (showNatives) {
            loadNativeAds(context, ads, false);
        }

        // Fire all delayed taboolas
        initDone = true;
        if (showTaboola) {
            for (final TaboolaToLoad toLoad : taboolastoload) {
                loadTaboolaAd(toLoad.context, toLoad.idx, toLoad.position, toLoad.layout);
            }
        }

        if (showNatives)
            loadAd(context); // Load 1st native
    }

    /**
     * Requests one ad from the current loader 25 ms later on handler. It loads only if, when the
     * runnable runs, the ads manager is an AdsAdMob and natives are still wanted. adLoader is read
     * at that moment, so a loader rebuilt after a failure is the one used.
     */
    public void loadAd(final Context mContext) {
        if (!initDone) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Globals globals = Globals.getInstance();

                if (mAdsImpl instanceof AdsAdMob && globals.shouldShowNatives(mContext)) {
                    adLoader.loadAd(((AdsAdMob) mAdsImpl).getAdRequestBuilder(true).build());
                }
            }
        }, 25L);
    }

    /**
     * Builds a new AdLoader for the unit chosen by determineNativeAdsAdUnitID and records that
     * unit in adLoaderAdId. The loader replaces adLoader and loads at once only when autoLoad is
     * true, as on a retry. The local mAdsImpl captures the parameter for use by the listeners.
     */
    public void loadNativeAds(LannorioRssReaderActivity mActivity, AdsManager adsImpl, boolean autoLoad) {

        final AdsManager mAdsImpl = adsImpl;

        String adId = determineNativeAdsAdUnitID(mActivity);
        final String adUnit = adId;
        adLoaderAdId = adId;
        AdLoader.Builder builder = new AdLoader.Builder(mActivity, adId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd mNativeAd) {

                final NativeAd mNativeAdNN = mNativeAd;
                // Each paid event reports the ad, its unit and the ad value to both MobileServices
                // calls.
                mNativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        MobileServices.AppsFlyerGotNativeAd(mNativeAdNN,adUnit,adValue);
                        MobileServices.GotNativeAd(mActivity,mNativeAdNN,adUnit,adValue);
                    }
                });

                // The ad goes to a waiting slot or to the buffer. adLoaderAdId is then cleared,
                // which marks this unit as succeeded, so the next unit choice starts again from
                // High.
                addAd(mActivity, mNativeAd);

                ResponseInfo responseInfo = mNativeAd.getResponseInfo();
                if (responseInfo != null)
                    MyLog.d_always(TAG, "Admob onNativeAdLoaded " + responseInfo.getResponseId() + " " + responseInfo.getMediationAdapterClassName());

                adLoaderAdId = null;
            }

        }).withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();

                MyLog.d_always(TAG, "Admob onNativeAdClicked");

                // Logs a click event with the unit, the personalization flag, the source and the
                // config name. A JSON or null pointer error before logEvent prints a stack trace,
                // and the event is not sent.
                JSONObject args = new JSONObject();
                try {
                    args.put("ad_id", adUnit);
                    if (mActivity instanceof LannorioRssReaderActivity)
                        args.put("pers", mActivity.adStatus == AdsManager.ADS_PERSONALIZED);
                    args.put("source", "AdMob");
                    args.put("ad_config", Globals.getInstance().adsConfigName);
                    MobileServices.logEvent(mActivity, "ad:sponsored_content:clicked", args);
                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                MyLog.d(TAG, "Admob native failed to load " + error.toString());

                // The retry waits 3000 ms after the base unit fails and 100 ms otherwise, then
                // rebuilds the loader so the unit choice moves down the chain. Example,
                // personalized: High fails, wait 100 ms, then Medium; Medium fails, wait 100 ms,
                // then base; base fails, wait 3000 ms, then base again, because base is not High.
                // A null adLoaderAdId gives 100 ms, and the chain restarts at High.
                long delay;
                if (adLoaderAdId == null || adLoaderAdId.isEmpty())
                    delay = 100L;
                else {
                    if (mAdsImpl.consentLevel == AdsManager.ADS_PERSONALIZED)
                        delay = adLoaderAdId.equals(mActivity.getString(R.string.AdMobNativeAdsPersID)) ?
                                3000L : 100L;
                    else
                        delay = adLoaderAdId.equals(mActivity.getString(R.string.AdMobNativeAdsNonPersID)) ?
                                3000L : 100L;
                }

                // The retry runs on the activity's UI thread handler and rebuilds the loader with
                // autoLoad set, so it loads immediately.
                mActivity.mUIThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAds(mActivity, mAdsImpl, true);
                    }
                }, delay);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                JSONObject args = new JSONObject();
                try {
                    args.put("ad_id", adUnit);
                    if (mActivity instanceof LannorioRssReaderActivity)
                        args.put("pers", mActivity.adStatus == AdsManager.ADS_PERSONALIZED);
                    args.put("source", "AdMob");
                    args.put("ad_config", Globals.getInstance().adsConfigName);
                    MobileServices.logEvent(mActivity, "ad:sponsored_content:shown", args);
                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                }
                // Each impression logs a shown event and then decrements the native counter kept
                // in Globals.
                Globals.getInstance().decrementNatives(mActivity);
            }
        });

        // AdChoices sits top left, only one image is requested, the media aspect ratio comes from
        // the theme, and video starts muted.
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                .setRequestMultipleImages(false)
                .setMediaAspectRatio(mThemeVariables.nativeAdImageAspectRatio)
                .setVideoOptions(new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build())
                .build());


        // Any previous loader is replaced, and runnables already posted by loadAd will use this
        // one.
        adLoader = builder.build();
        if (autoLoad)
            adLoader.loadAd(((AdsAdMob) mAdsImpl).getAdRequestBuilder(true).build());
    }

    /**
     * Creates the Taboola ad for the slot and records it as not yet loaded, so a later
     * showNativeAd for the same slot rebinds it. The ad is bound to the layout at once, and its
     * content is fetched 25 ms later on a Handler of the calling thread.
     */
    public void loadTaboolaAd(final Context mContext, int idx, int position, final LinearLayout layout) {
        final AdCoordinates coordinates = new AdCoordinates();
        coordinates.idx = idx;
        coordinates.position = position;
        coordinates.loaded = false;
        coordinates.ad = PnutsTaboola.createAd(mContext, layout, coordinates);
        this.coordinates.add(coordinates);

        adToView(mContext,layout,coordinates);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PnutsTaboola.fetchContent(mContext,layout,coordinates);
            }
        }, 25L);
    }

    /**
     * Entry point for each slot. After init, an ad already given to the slot is rebound, and a
     * slot already waiting is left alone. Otherwise a Taboola ad is created when forced; if not
     * forced, a buffered AdMob ad is taken, or the slot joins admobviews to be filled later by
     * addAd. Before init, forced Taboola requests go to taboolastoload and AdMob slots go to
     * admobviews.
     */
    public void showNativeAd(final Context context, int idx, int position, final LinearLayout layout, boolean forceTaboola) {

        Globals globals = Globals.getInstance();

        if (initDone) {

            for (AdCoordinates coordinates : coordinates) {
                if (coordinates.idx == idx && coordinates.position == position) {
                    adToView(context, layout, coordinates);
                    return;
                }
            }

            // A slot already waiting returns here, so it is not queued a second time after init.
            for (ViewCoordinates vcoordinates : admobviews) {
                if (vcoordinates.idx == idx && vcoordinates.position == position) {
                    return;
                }
            }

            if (forceTaboola) {
                if (globals.shouldShowTaboolas(context))
                    loadTaboolaAd(context,idx,position,layout);
            } else if (globals.shouldShowNatives(context)) {
                // A buffered ad goes straight to this slot; with none buffered, the slot waits in
                // admobviews for addAd.
                Object ad = admobads.poll();
                if (ad == null) { // No natives
                    ViewCoordinates vcoordinates = new ViewCoordinates();
                    vcoordinates.idx = idx;
                    vcoordinates.position = position;
                    vcoordinates.layout = layout;
                    admobviews.add(vcoordinates);
                } else {
                    AdCoordinates coordinates = new AdCoordinates();
                    coordinates.idx = idx;
                    coordinates.position = position;
                    coordinates.ad = ad;
                    this.coordinates.add(coordinates);
                    adToView(context, layout, coordinates);
                }

                // When the buffer is now empty, the next ad is requested, and the slot is passed
                // along so the request can choose its targeting.
                if (admobads.size() < 1)
                    loadAd(context,idx,position);
            }

        } else {
            // Before init nothing loads; requests are only queued, and initAds or addAd serve them
            // later.
            if (forceTaboola) {
                if (globals.shouldShowTaboolas(context)) {
                    TaboolaToLoad toLoad = new TaboolaToLoad();
                    toLoad.context = context;
                    toLoad.idx = idx;
                    toLoad.position = position;
                    toLoad.layout = layout;
                    taboolastoload.add(toLoad);
                }
            } else if (globals.shouldShowNatives(context)) {
                ViewCoordinates vcoordinates = new ViewCoordinates();
                vcoordinates.idx = idx;
                vcoordinates.position = position;
                vcoordinates.layout = layout;
                admobviews.add(vcoordinates);
            }
        }
    }

    /**
     * Works like loadAd(Context), but uses getAdRequestBuilder(false) when the slot maps to
     * existing feed content, meaning the feed at idx exists and position lies in 1..size of its
     * items. Example: for a feed with 10 items, position 10 gives false, while position 0 or 11
     * gives true. Any other case, including a missing activity state, uses true.
     */
    public void loadAd(final Context mContext, final int idx, final int position) {
        if (!initDone) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Globals globals = Globals.getInstance();

                if (mAdsImpl instanceof AdsAdMob && globals.shouldShowNatives(mContext)) {

                    // Decide if targeting properly
                    AdRequest.Builder adRequestBuilder = null;
                    if (pnActivity != null && pnActivity.state != null && pnActivity.state.feeds != null && pnActivity.state.feeds.size() > idx) {
                        FeedInfo feedInfo = pnActivity.state.feeds.get(idx);
                        if (feedInfo != null && feedInfo.feedData != null && feedInfo.feedData.feed != null && feedInfo.feedData.feed.size() >= position && position > 0) {
                            adRequestBuilder = ((AdsAdMob) mAdsImpl).getAdRequestBuilder(false);
                        }
                    }

                    if (adRequestBuilder == null)
                        adRequestBuilder = ((AdsAdMob) mAdsImpl).getAdRequestBuilder(true);

                    MyLog.d(TAG, "loading ad with adId " + adLoaderAdId);
                    adLoader.loadAd(adRequestBuilder.build());
                }
            }
        }, 25L);
    }
}
