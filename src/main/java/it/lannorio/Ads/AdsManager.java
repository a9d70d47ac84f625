/*
 * Decides which ad formats the app shows and drives their containers, leaving the SDK-specific
 * loading and display to subclass methods. The ad model comes from preferences when a resource
 * allows changing it, otherwise from a default string resource; remote settings in Globals can
 * then switch banners or interstitials off. startAds must run first: it stores the news and
 * article ViewFlippers, each with a portrait and a landscape child, and calls setupAds;
 * onConfigurationChanged later re-selects the child for the new orientation. Interstitials are
 * timed by a per-day article counter kept in default SharedPreferences and compared against the
 * configured interstitial positions.
 */
package it.lannorio.Ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import it.lannorio.globals.Globals;
import it.lannorio.interfaces.LifeCycleListener;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.Calendar;
import java.util.Date;

public abstract class AdsManager  implements LifeCycleListener {

    /**
     * Preference keys for the day of year on which the article counter was last reset and for the
     * number of articles read on that day.
     */
    public static final String prefDateLastInterstitialShown = "prefDateLastInterstitialShown";
    public static final String prefNumArticleRead = "prefNumArticleRead";

    protected ViewFlipper newsAdContainerView;
    protected ViewFlipper articleAdContainerView;
    /**
     * reloadNewsAd sets the news flag of the orientation it did not reload, marking that ad as out
     * of date.
     */
    protected boolean newsAdPortraitNeedsReloading = false;
    protected boolean newsAdLandscapeNeedsReloading = false;
    protected boolean articleAdPortraitNeedsReloading = false;
    protected boolean articleAdLandscapeNeedsReloading = false;
    protected RelativeLayout newsAdContainerViewPortrait;
    protected RelativeLayout newsAdContainerViewLandscape;
    protected RelativeLayout articleAdContainerViewPortrait;
    protected RelativeLayout articleAdContainerViewLandscape;
    protected final Activity activity;
    protected final Handler mUIThreadHandler;
    protected String pers_rest_AdId;
    protected int pers_starting;
    protected int pers_interval;
    protected String non_pers_rest_AdId;
    protected int non_pers_starting;
    protected int non_pers_interval;
    /**
     * Holds one of the ADS_ consent constants; it is fixed when the manager is built.
     */
    protected final int consentLevel;
    /**
     * Makes startAds take effect only on its first call.
     */
    private boolean hasStarted;


    /**
     * Default implementation does nothing.
     */
    public void trackUrl(String newUrl, Date trackInstant) {}
    public int getConsentLevel() { return consentLevel; }

    /**
     * Read from preferences only when consent is ADS_PERSONALIZED; otherwise it stays null.
     */
    protected String trackedUrl;
    public static final String PREFERENCE_KEY_ADMOB = "AdModel";
    /**
     * Key name for storing the date of the tracked URL.
     */
    public static final String PREFERENCE_KEY_admodTRK_URL_DATE = "tDate";
    /**
     * Key name for storing the tracked URL.
     */
    public static final String PREFERENCE_KEY_TRK_URL = "tUrl";

    public static final int ADS_NO_CONSENT = 0;
    public static final int ADS_NON_PERSONALIZED = 1;
    public static final int ADS_PERSONALIZED = 2;
    public static final int ADS_PAID_APP = 3;

    public static final String TAG = "AdsManager";

    /**
     * Cached result of getAdModel; while it is 0 or less, the is...Enabled methods read it again
     * first.
     */
    private int adModel;
    public static final int AD_MODEL_BANNERS = 1;
    public static final int AD_MODEL_INTERSTITIALS = 2;
    public static final int AD_MODEL_BANNERS_PLUS_INTERSTITIALS = 3;
    public static final int AD_MODEL_BANNER_FIRST_PAGE_ONLY = 5;

    public static final int AD_MODEL_NATIVE_ADS = 4;
    /**
     * Child indices inside both ViewFlippers: child 0 holds the portrait ad, child 1 the landscape
     * ad.
     */
    public static final int FLIPPER_PORTRAIT=0;
    public static final int FLIPPER_LANDSCAPE=1;
    public AdsManager(Activity activity, Handler mUIThreadHandler, int consentLevel) {
        this.activity = activity;
        this.mUIThreadHandler = mUIThreadHandler;
        this.consentLevel=consentLevel;
        hasStarted=false;
        if (consentLevel==ADS_PERSONALIZED) {
            trackedUrl = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                    .getString(PREFERENCE_KEY_TRK_URL, null);
        }
        // Reads the model from resources and preferences so that setupAds and the is...Enabled
        // checks have a value from the start.
        readAdModel();

    }


    abstract public void showInterstitialImpl();
    private int getDefaultAdModel() {
        String configuredAdModel = activity.getString(R.string.defaultAdModel);
        return parseAdModel(configuredAdModel);
    }

    private int parseAdModel(String configuredAdModel) {
        if ("B".equals(configuredAdModel)) {
            return AD_MODEL_BANNERS;
        }
        else if ("I".equals(configuredAdModel)) {
            return AD_MODEL_INTERSTITIALS;
        }
        else if ("BI".equals(configuredAdModel)) {
            return AD_MODEL_BANNERS_PLUS_INTERSTITIALS;
        }
        else if ("N".equals(configuredAdModel)) {
            return AD_MODEL_NATIVE_ADS;
        }
        else if ("BX".equals(configuredAdModel)) {
            return AD_MODEL_BANNER_FIRST_PAGE_ONLY;
        }
        return AD_MODEL_BANNERS;
    }
    /**
     * Returns how many articles the user has to read in order to get an ad
     */
    public int articlesBeforeInterestitial() {
        return articlesBeforeInterestitial(PreferenceManager.getDefaultSharedPreferences(activity));
    }

    public boolean checkOneADayInterstitial() {
        Resources resources = activity.getResources();
        // The one-a-day interstitial applies only when its resource flag is on and the ad model
        // does not already enable interstitials.
        if (resources.getBoolean(R.bool.OneADayInterstitial) && !isInterstitialEnabled()) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            if (prefs.getBoolean("allowOneadayInterstitial", true)==false) {
                MyLog.d(TAG,"allowOneAdayInterstitial disabled in preferences");
                return false;
            }
            // With no stored timestamp the default 0 makes delta huge, so the first check always
            // passes.
            long lastDisplay=prefs.getLong("ads_one_a_day_interstitial_ts", 0);
            long delta=System.currentTimeMillis()-lastDisplay;
            // More than 23 hours since the last one
            if (delta > 82800000L) {
                loadOneADayInterstitialAd();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ad model from the preferences if it can be changed, else the default one
     */
    public int getAdModel(){
        // When the resource forbids changes, a stored preference is ignored and the resource
        // default always wins.
        Boolean preferencesEnabled=activity.getResources().getBoolean(R.bool.canChangeAdModel);
        if (preferencesEnabled) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String setAdModel=prefs.getString(AdsManager.PREFERENCE_KEY_ADMOB, null);
            if (setAdModel==null) {
                return getDefaultAdModel();
            }
            return parseAdModel(setAdModel);

        }
        else {
            return getDefaultAdModel();
        }

    }


    public void increaseArticleCounter() {
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(activity);
        int numArticleRead=0;
        // The counter is keyed by day of year: if the stored day is 45 and today is 46, the count
        // is reset to 0 and then written as 1; on day 45 a stored 3 becomes 4.
        int today=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int dateLastInterstitialShown=prefs.getInt(prefDateLastInterstitialShown,-1);
        if (today!=dateLastInterstitialShown) {
            prefs.edit().putInt(prefDateLastInterstitialShown,today).putInt(prefNumArticleRead,0).apply();
        }
        else {
            numArticleRead=prefs.getInt(prefNumArticleRead,0);
        }
        // This second write follows the reset, so the stored count ends at numArticleRead+1 in
        // both branches.
        prefs.edit().putInt(prefNumArticleRead,numArticleRead+1).apply();
        MyLog.d(TAG,"Increasing article counter to "+(numArticleRead+1));
    }


    public boolean isBannerEnabled() {
        if (adModel<=0) readAdModel();
        // Banners are on for models 1, 3 and 5.
        return (adModel == AD_MODEL_BANNERS
                || adModel == AD_MODEL_BANNERS_PLUS_INTERSTITIALS
                || adModel==AD_MODEL_BANNER_FIRST_PAGE_ONLY);
    }
    public boolean isBannerWithArticlesEnabled() {
        if (adModel<=0) readAdModel();
        if (adModel==AD_MODEL_BANNERS) {
            // Banners inside articles require the pure banner model and the enableAdsWithArticles
            // resource flag.
            return activity.getResources().getBoolean(R.bool.enableAdsWithArticles);
        }
        return false;
    }

    public boolean isInterstitialEnabled() {
        if (adModel<=0) readAdModel();
        // The native model counts as interstitial-enabled here, alongside models 2 and 3.
        return (adModel == AD_MODEL_INTERSTITIALS
                || adModel == AD_MODEL_BANNERS_PLUS_INTERSTITIALS
        || adModel==AD_MODEL_NATIVE_ADS);
    }
    public boolean isNativeEnabled() {
        if (adModel<=0) readAdModel();
        if (adModel==AD_MODEL_NATIVE_ADS) {
            return activity.getResources().getBoolean(R.bool.enableNativeAds);
        }
        return false;
    }

    abstract public void initialize();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Mirrors the banner decisions of setupAds but calls the ensure methods instead of the
        // load methods, and leaves interstitials untouched; the containers must already have been
        // stored by startAds.
        boolean loadNewsAd=false;
        boolean loadArticleAd=false;
        // Native ads use the banner containers, as in setupAds.
        if (adModel==AD_MODEL_BANNERS || adModel==AD_MODEL_NATIVE_ADS) {
            loadNewsAd=true;
            loadArticleAd=true;
        }
        else if (adModel==AD_MODEL_BANNERS_PLUS_INTERSTITIALS || adModel==AD_MODEL_BANNER_FIRST_PAGE_ONLY) {
            loadNewsAd=true;
        }
        // The remote ads config switches banners off here too, as in setupAds.
        Globals g=Globals.getInstance();
        if (g.hasAdsConfig() && !g.shouldShowBanners(activity, PreferenceManager.getDefaultSharedPreferences(activity))) {
            loadNewsAd = false;
            loadArticleAd = false;
        }

        if (loadNewsAd) {
            newsAdContainerView.setVisibility(View.VISIBLE);
            // The flipper child is chosen to match the new orientation before the ad for that
            // orientation is ensured.
            if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
                newsAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                ensureNewsAdViewPortraitLoaded(newConfig);
            }
            else {
                newsAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                ensureNewsAdViewLandscapeLoaded(newConfig);
            }

        }
        else {
            // GONE removes the container from the layout rather than just hiding it.
            newsAdContainerView.setVisibility(View.GONE);
        }
        if (loadArticleAd) {
            articleAdContainerView.setVisibility(View.VISIBLE);
            if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
                articleAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                ensureArticleAdViewPortraitLoaded(newConfig);
            }
            else {
                articleAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                ensureArticleAdViewLandscapeLoaded(newConfig);
            }
        }
        else {
            articleAdContainerView.setVisibility(View.GONE);
        }

    }


    abstract public void reloadNewsAdPortrait(Configuration newConfig);
    abstract public void reloadNewsAdLandscape(Configuration newConfig);
    abstract public boolean isNewsAdViewPortraitLoaded();
    abstract public boolean isNewsAdViewLandscapeLoaded();
    abstract public boolean isArticleAdViewPortraitLoaded();
    abstract public boolean isArticleAdViewLandscapeLoaded();
    abstract public void ensureNewsAdViewPortraitLoaded(Configuration newConfig);
    abstract public void ensureNewsAdViewLandscapeLoaded(Configuration newConfig);
    abstract public void ensureArticleAdViewPortraitLoaded(Configuration newConfig);
    abstract public void ensureArticleAdViewLandscapeLoaded(Configuration newConfig);
    abstract public void ensureInterstitialLoading();
    abstract public boolean isInterstitialReady();
    abstract public boolean checkAndShowOneADayInterstitialAd();
    abstract public void loadOneADayInterstitialAd();

    public void readAdModel() {
        adModel = getAdModel();
    }

    public void reloadNewsAd(Configuration newConfig) {
        // Only the current orientation's ad is reloaded; the other one is flagged so it can be
        // refreshed when the orientation switches.
        if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            MyLog.d_always(TAG,"ReloadNewsAd Portrait");
            reloadNewsAdPortrait(newConfig);
            newsAdLandscapeNeedsReloading=true;
        }
        else {
            MyLog.d_always(TAG,"ReloadNewsAd Landscape");
            reloadNewsAdLandscape(newConfig);
            newsAdPortraitNeedsReloading=true;

        }
    }

    public void setupAds(Configuration newConfig) {
        boolean loadNewsAd=false;
        boolean loadArticleAd=false;
        boolean loadInterstitials=false;
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(activity);
        // If native ads are switched off by resource, the model falls back to banners and "B" is
        // stored, so later reads of the preference also give banners.
        if (adModel==AD_MODEL_NATIVE_ADS) {
            boolean native_enabled=activity.getResources().getBoolean(R.bool.enableNativeAds);
            if (!native_enabled) { // Fallback to banners
                adModel = AD_MODEL_BANNERS;
                prefs.edit().putString(PREFERENCE_KEY_ADMOB, "B").apply();
            }
        }

        // Model 1 and native show both banners, model 2 only interstitials, model 3 interstitials
        // plus the news banner, model 5 only the news banner.
        if (adModel==AD_MODEL_BANNERS || adModel==AD_MODEL_NATIVE_ADS) {
            MyLog.i_always(TAG,"AdModel: Banners");
            loadNewsAd=true;
            loadArticleAd=true;
            loadInterstitials=false;

        }
        else if (adModel==AD_MODEL_INTERSTITIALS) {
            MyLog.i_always(TAG,"AdModel: Interstitials");
            loadInterstitials=true;
        }
        else if (adModel==AD_MODEL_BANNERS_PLUS_INTERSTITIALS) {
            MyLog.i_always(TAG,"AdModel: Mix");
            loadInterstitials=true;
            loadNewsAd=true;
        }
        else if (adModel==AD_MODEL_BANNER_FIRST_PAGE_ONLY) {
            MyLog.i_always(TAG,"AdModel: Banners first page");
            loadNewsAd=true;
        }
        else {
            // An unknown model leaves all three flags false, so both containers end up GONE.
            MyLog.i_always(TAG,"AdModel: unknown "+adModel);

        }
        Globals g=Globals.getInstance();
        // The remote config can only switch formats off, never on.
        if (g.hasAdsConfig()) {
            if (!g.shouldShowBanners(activity, prefs)) {
                loadNewsAd = false;
                loadArticleAd = false;
            }
            if (!g.shouldShowInterstitials(activity, prefs)) {
                loadInterstitials=false;
            }
        }
        // Load interstitials
        if (loadInterstitials) {
            // A result of -100 skips loading; 0 or less starts loading an interstitial; any
            // positive value loads nothing here.
            int adsLeft=Globals.getInstance().getAvailableInterstitials(activity,prefs);
            if (adsLeft!=-100) {
                if (adsLeft <= 0) {
                    loadInterstitial();
                }
            }
        }
        // The container is made visible and set to the orientation's child before the subclass
        // loads into it.
        if (loadNewsAd) {
            newsAdContainerView.setVisibility(View.VISIBLE);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                newsAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                loadNewsAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
            } else {
                newsAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                loadNewsAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        else {
            newsAdContainerView.setVisibility(View.GONE);
        }

        if (loadArticleAd) {
            articleAdContainerView.setVisibility(View.VISIBLE);
            if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
                articleAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                loadArticleAdView(newConfig,Configuration.ORIENTATION_PORTRAIT);
            }
            else  {
                articleAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                loadArticleAdView(newConfig,Configuration.ORIENTATION_LANDSCAPE);
            }
        }
        else {
            articleAdContainerView.setVisibility(View.GONE);
        }
    }

    abstract public void loadNewsAdView(Configuration newConfig, int orientation);
    abstract public void loadArticleAdView(Configuration newConfig, int orientation);
    abstract public void loadInterstitial();


    /**
     * In the pure interstitial model this always returns true after starting a load; otherwise it
     * is true only when no articles remain before the next configured position, and the counter is
     * not increased here.
     */
    public boolean shouldShowInterstitial() {
        MyLog.d(TAG,"shouldShowInterstitial called");
        if (adModel==AD_MODEL_INTERSTITIALS) {
            ensureInterstitialLoading();
            MyLog.d(TAG,"shouldShowInterstitial ad model interstitial -> true");
            return true;
        }
        else {
            Globals g=Globals.getInstance();
            if (!g.shouldShowInterstitials(activity) || g.adsConfigInterstitialAdsPosition==null) {
                return false;
            }
            else {
                int n=articlesBeforeInterestitial();
                return (n==0);
            }
        }

    }
    /**
     * Unlike shouldShowInterstitial, this increases the counter itself and checks the count from
     * before the increase: with positions [0, 5], the first article of the day has count 0,
     * returns true and leaves 1 stored.
     */
    public boolean shouldShowInterstitialOld() {
        Globals g=Globals.getInstance();
        MyLog.d(TAG,"shouldShowInterstitial called");
        if (adModel==AD_MODEL_INTERSTITIALS) {
            ensureInterstitialLoading();
            MyLog.d(TAG,"shouldShowInterstitial ad model interstitial -> true");
            return true;
        }
        else {
            if (!g.shouldShowInterstitials(activity) || g.adsConfigInterstitialAdsPosition==null) {
                return false;
            }

            else {
                boolean result=false;

                ensureInterstitialLoading();
                SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(activity);
                int numArticleRead=0;
                int today=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                int dateLastInterstitialShown=prefs.getInt(prefDateLastInterstitialShown,-1);
                if (today!=dateLastInterstitialShown) {
                    prefs.edit().putInt(prefDateLastInterstitialShown,today).putInt(prefNumArticleRead,0).apply();
                }
                else {
                    numArticleRead=prefs.getInt(prefNumArticleRead,0);
                }
                prefs.edit().putInt(prefNumArticleRead,numArticleRead+1).apply();
                result=g.adsConfigInterstitialAdsPosition.contains(numArticleRead);
                MyLog.d(TAG,"interstitial new code return "+result+" n. "+numArticleRead+" in <"+g.adsConfigInterstitialAdsPosition.toString()+">");
                return result;
            }
        }


    }
    public boolean showInterstitial() {
        MyLog.d(TAG,"showInterstitial called");
        // The pure interstitial model shows an ad on every call without checking the counter or
        // readiness.
        if (adModel==AD_MODEL_INTERSTITIALS) {
            ensureInterstitialLoading();
            showInterstitialImpl();
            MyLog.d(TAG,"shouldShowInterstitial ad model interstitial -> true");
            return true;
        }
        else {
            Globals g=Globals.getInstance();
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(activity);

            // An empty or missing position list means interstitials are never shown outside the
            // pure interstitial model.
            if (!g.shouldShowInterstitials(activity,prefs) || g.adsConfigInterstitialAdsPosition==null || g.adsConfigInterstitialAdsPosition.isEmpty()) {
                return false;
            }

            else {
                boolean result=false;
                int n = articlesBeforeInterestitial(prefs);
                // When the ad is due but not ready, the counter is not increased, so the next
                // article is still at distance 0 and the show is retried then.
                if (n==0) {
                    if (isInterstitialReady()) {
                        MyLog.i_always(TAG,"Showing Interstitial ");
                        showInterstitialImpl();
                        increaseArticleCounter();
                        g.decrementInterstitials(activity);
                        result = true;
                    }
                    else {
                        ensureInterstitialLoading();
                    }
                }
                else {
                    // Count every article; preload only when near the ad
                    increaseArticleCounter();
                    // With positions [3] and 1 article read, n is 2: the counter goes to 2 and
                    // loading starts; the next call sees n = 1, and the one after shows the ad.
                    if (n<=2) ensureInterstitialLoading();

                }
                return result;


            }
        }


    }



    public void startAds(Configuration newConfig,
                         ViewFlipper newsAdContainerView,ViewFlipper articleAdContainerView,
                         RelativeLayout newsAdContainerViewPortrait, RelativeLayout newsAdContainerViewLandscape,
                         RelativeLayout articleAdContainerViewPortrait, RelativeLayout articleAdContainerViewLandscape) {
        // The containers are stored and setupAds runs only once; later calls, even with other
        // views, are ignored.
        if (!hasStarted) {
            this.newsAdContainerView = newsAdContainerView;

            this.newsAdContainerViewPortrait = newsAdContainerViewPortrait;
            this.newsAdContainerViewLandscape = newsAdContainerViewLandscape;

            this.articleAdContainerView = articleAdContainerView;
            this.articleAdContainerViewPortrait = articleAdContainerViewPortrait;
            this.articleAdContainerViewLandscape = articleAdContainerViewLandscape;
            setupAds(newConfig);
            hasStarted = true;
        }

    }
    /**
     * Returns how many articles the user has to read in order to get an ad
     */
    public int articlesBeforeInterestitial(SharedPreferences prefs) {
        // Applies the same daily reset as increaseArticleCounter, so calling it on a new day
        // writes a zero count.
        int numArticleRead=0;
        int today=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int dateLastInterstitialShown=prefs.getInt(prefDateLastInterstitialShown,-1);
        if (today!=dateLastInterstitialShown) {
            prefs.edit().putInt(prefDateLastInterstitialShown,today).putInt(prefNumArticleRead,0).apply();
        }
        else {
            numArticleRead=prefs.getInt(prefNumArticleRead,0);
        }
        Globals g=Globals.getInstance();
        // 100 is returned when no configured position is still ahead, and also caps larger
        // distances; with positions [2, 6] and 4 articles read it returns 2, with 7 read it
        // returns 100.
        int nRemaining=100;
        // adsConfigInterstitialAdsPosition is read without a null check, so callers need it to be
        // non-null.
        for (int j=0; j<g.adsConfigInterstitialAdsPosition.size(); j++) {
            if (g.adsConfigInterstitialAdsPosition.get(j)>=numArticleRead) {
                    int articlesToPosition=g.adsConfigInterstitialAdsPosition.get(j)-numArticleRead;
                    if (articlesToPosition<nRemaining) nRemaining=articlesToPosition;
            }
        }
        MyLog.d(TAG,"Read: "+numArticleRead+"Remaining articles before interstitials "+nRemaining);
        return nRemaining;
    }
}
