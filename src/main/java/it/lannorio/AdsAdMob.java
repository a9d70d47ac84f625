/*
 * Runs the Google Mobile Ads banners and interstitials for the news screen. It picks ad unit IDs
 * from the consent level, loads them, retries failures by stepping down a chain of unit IDs, and
 * reports clicks, impressions and paid revenue to the MobileServices helpers. The host calls the
 * ensure and reload methods to build or refresh one AdView per orientation inside the container
 * views held by the base class. It calls ensureInterstitialLoading and later showInterstitialImpl
 * for the regular interstitial, while loadOneADayInterstitialAd and
 * checkAndShowOneADayInterstitialAd handle a separate once-a-day interstitial. Loading flags,
 * per-view state codes and the paused flag are shared between these calls and the SDK callbacks,
 * and delayed retries run through the UI-thread handler.
 */
package it.lannorio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.lannorio.Ads.AdsManager;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds SDK-specific loading to the shared ads manager. consentLevel, activity, mUIThreadHandler,
 * the needs-reloading flags, the news ad containers, the pers/non-pers threshold fields and
 * prefNumArticleRead are not declared here, so they come from the base class.
 */
public class AdsAdMob extends AdsManager {
    public final static String TAG = "AdsAdMob";

    // Load state of the news ad views.
    final static int STATE_NONE = 0;
    /**
     * STATE_LOADED is set by onAdLoaded, and it makes the ensure methods leave an idle view alone.
     * STATE_ERROR is set by a failed load, so the next ensure call re-requests the existing view.
     * STATE_NONE also allows a re-request.
     */
    final static int STATE_LOADED = 1;
    final static int STATE_ERROR = 2;

    /**
     * Set by onPause and cleared by onResume. Delayed banner and regular-interstitial retries read
     * it when they fire and drop themselves while it is true. onResume does not reschedule them.
     */
    private boolean paused;

    /**
     * True from the start of loadInterstitial(String) until one of its load callbacks runs. Both
     * interstitial load paths refuse to start while it is set, so at most one regular interstitial
     * request is in flight.
     */
    private boolean interstitialLoading = false;

    /**
     * Load outcome of the current AdView per orientation, as one of the STATE_ codes. It is reset
     * to STATE_NONE whenever a view is built or re-requested by an ensure method.
     */
    private int newsAdViewPortraitState;
    private int newsAdViewLandscapeState;

    /**
     * Screen widths in dp for each orientation, computed once in the constructor and passed to the
     * adaptive banner size calls.
     */
    private int portraitWidth;
    private int landscapeWidth;

    /**
     * The same activity the base class receives. It is used for resources, preferences, analytics
     * calls and the reader-activity check in event payloads.
     */
    private final Activity mActivity;

    /**
     * The loaded regular interstitial. It is cleared when a new load starts, on a failed load,
     * when shown and when showing fails. Non-null is exactly what isInterstitialReady reports.
     */
    private InterstitialAd interstitial;
    /**
     * Unit ID of the most recent regular interstitial request. The shared failure callback
     * compares it against the resource IDs to choose the next ID in the fallback chain.
     */
    private String currentInterstitialAdId;
    /**
     * Built on the first load and reused for every later one. Its handlers read the current field
     * values and hand each loaded ad to its own listeners.
     */
    private InterstitialAdLoadCallback interstitialCallback;

    /**
     * The held once-a-day interstitial. Non-null makes loadOneADayInterstitialAd a no-op until
     * checkAndShowOneADayInterstitialAd shows it and the show callback clears it.
     */
    private InterstitialAd oneADayInterstitialAd;
    /**
     * True while a failure retry of the once-a-day ad is pending, and false once the posted
     * runnable starts.
     */
    private boolean oneADayInterstitialReloading = false;
    /**
     * True while a once-a-day request is in flight. Together with the reloading flag, it keeps a
     * second request from starting.
     */
    private boolean oneADayInterstitialLoading = false;

    /**
     * Current portrait banner, its listener and its retry guard. The guard stays true from a
     * failed load until the posted retry runs, so repeated failures schedule only one retry.
     */
    private AdView newsAdViewPortrait;
    private AdListener newsAdViewPortraitListener;
    private boolean newsAdViewPortraitReloading = false;

    /**
     * Landscape counterparts of the portrait view, listener and retry guard, with the same rules.
     */
    private AdView newsAdViewLandscape;
    private AdListener newsAdViewLandscapeListener;
    private boolean newsAdViewLandscapeReloading = false;

    /**
     * Delay in ms before retrying the base interstitial unit after a failure. Each such failure
     * doubles it while it is below 16000, and a successful load resets it to 1000.
     */
    private int interstitialFailedReloadMS = 1000;

    /**
     * The base class keeps the activity, handler and consent level used by every load here.
     */
    public AdsAdMob(final Activity activity, final Handler handler, final int consentLevel) {
        super(activity, handler, consentLevel);

        mActivity = activity;

        // Compute some frequently used values
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // In landscape the display's width and height swap, so the else branch reads them the
        // other way round to keep each field tied to its orientation. Example: a portrait
        // 1080x2340 px display at density 2.75 gives portraitWidth 392 and landscapeWidth 850,
        // because the int casts truncate 392.7 and 850.9.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            landscapeWidth = (int) (displayMetrics.heightPixels / displayMetrics.density);
        } else {
            landscapeWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            portraitWidth = (int) (displayMetrics.heightPixels / displayMetrics.density);
        }
    }

    /**
     * Sends a fresh request on an existing AdView using the shared request builder. An exception
     * from loadAd is only logged, so the view's state field keeps whatever value the caller set.
     */
    private void loadAdView(AdView adView) {
        AdRequest.Builder adRequestBuilder = getAdRequestBuilder(true);
        try {
            adView.loadAd(adRequestBuilder.build());
        } catch (Exception ex) {
            MyLog.d(TAG, "Exception ", ex);
        }
    }

    /**
     * isArticleAdViewLandscapeLoaded returns false here, so this always reaches loadArticleAdView,
     * which only clears the landscape needs-reloading flag.
     */
    @Override
    public void ensureArticleAdViewLandscapeLoaded(Configuration newConfig) {
        if (articleAdLandscapeNeedsReloading || !isArticleAdViewLandscapeLoaded()) {
            loadArticleAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Same as the landscape version, and it likewise always calls loadArticleAdView.
     */
    @Override
    public void ensureArticleAdViewPortraitLoaded(Configuration newConfig) {
        if (articleAdPortraitNeedsReloading || !isArticleAdViewPortraitLoaded()) {
            loadArticleAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Starts a regular interstitial load only when none is held and none is in flight. The budget
     * from Globals stops it when zero or negative, except that the value -100 passes the check.
     */
    @Override
    public void ensureInterstitialLoading() {
        MyLog.d(TAG, "ensureInterstitialLoading: called");
        int availableInterstitials = Globals.getInstance().getAvailableInterstitials(activity);
        if (availableInterstitials != -100 && availableInterstitials <= 0) {
            return;
        }
        // These two checks only log. The decision is made by the combined condition below.
        if (interstitial != null) {
            MyLog.d(TAG, "ensureInterstitialLoading: interstitial already available");
        }
        if (interstitialLoading) {
            MyLog.d(TAG, "ensureInterstitialLoading: interstitial already loading");
        }
        // With both conditions clear, loadInterstitial() chooses the unit ID from consent and
        // article count.
        if (interstitial == null && !interstitialLoading) {
            MyLog.d(TAG, "ensureInterstitialLoading: calling loadInterstitial");
            loadInterstitial();

        }
    }

    /**
     * Always false here, so both article-ad ensure methods call loadArticleAdView on every call.
     */
    @Override
    public boolean isArticleAdViewLandscapeLoaded() {
        return false;
    }

    @Override
    public boolean isArticleAdViewPortraitLoaded() {
        return false;
    }

    /**
     * True only between a successful load and the moment the ad is shown, fails to show, or a new
     * load starts.
     */
    @Override
    public boolean isInterstitialReady() {
        return interstitial != null;
    }

    /**
     * Reuses the existing landscape AdView unless the base class flagged it for rebuilding. An
     * existing view is re-requested only when it is idle and has not reached STATE_LOADED. A
     * missing or flagged view is rebuilt by loadNewsAdView as an adaptive banner with an
     * automatically chosen unit ID.
     */
    @Override
    public void ensureNewsAdViewLandscapeLoaded(Configuration newConfig) {
        if (!newsAdLandscapeNeedsReloading && isNewsAdViewLandscapeLoaded()) {
            if (!newsAdViewLandscape.isLoading() && (newsAdViewLandscapeState != STATE_LOADED)) {
                // The reset clears any STATE_ERROR, so the state field only ends up as
                // STATE_LOADED or STATE_ERROR after this request's own callback runs.
                newsAdViewLandscapeState = STATE_NONE;
                loadAdView(newsAdViewLandscape);
            }
        } else {
            loadNewsAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Same rules as the landscape version, applied to the portrait view, its state and its
     * needs-reloading flag.
     */
    @Override
    public void ensureNewsAdViewPortraitLoaded(Configuration newConfig) {
        if (!newsAdPortraitNeedsReloading && isNewsAdViewPortraitLoaded()) {
            if (!newsAdViewPortrait.isLoading() && (newsAdViewPortraitState != STATE_LOADED)) {
                newsAdViewPortraitState = STATE_NONE;
                loadAdView(newsAdViewPortrait);
            }
        } else {
            loadNewsAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * True as soon as loadNewsAdView has assigned a landscape view, even before its first ad
     * arrives or after a failed load.
     */
    @Override
    public boolean isNewsAdViewLandscapeLoaded() {
        return newsAdViewLandscape != null;
    }

    @Override
    public boolean isNewsAdViewPortraitLoaded() {
        return newsAdViewPortrait != null;
    }

    /**
     * Only clears the matching needs-reloading flag, and any orientation value other than portrait
     * counts as landscape. Because of that, article ads are never loaded by this class.
     */
    @Override
    public void loadArticleAdView(Configuration newConfig, int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            articleAdPortraitNeedsReloading = false;
        } else {
            articleAdLandscapeNeedsReloading = false;
        }
    }

    /**
     * Builds a request with the extras added by the AppLovin helper class. For the
     * non-personalized consent level it also adds a bundle for the AdMob adapter, and every banner
     * and interstitial request in this class goes through here.
     */
    public AdRequest.Builder getAdRequestBuilder(boolean forBanner) {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle bundle= new Bundle();
        if (consentLevel == ADS_NON_PERSONALIZED) {
            bundle.putString("npa", "1"); // Enable non personalized ads
        }
        AppLovin.addApplovinExtrasBundle(builder);
        // Only the non-personalized case puts anything into the bundle, so other consent levels
        // attach no adapter bundle at all.
        if (!bundle.isEmpty()) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return builder;
    }

    /**
     * Reads the remote-config string "AdIdsConfig" as JSON holding a "PERS" and a "NON_PERS"
     * object, each with int "starting", int "interval" and string "ADID". A null or empty string
     * skips parsing, and the thresholds keep their earlier values.
     */
    @Override
    public void initialize() {
        String content = MobileServices.RemoteConfig_GetString(mActivity.getApplicationContext(), "AdIdsConfig");
        if (content != null && !("".equals(content))) {
            try {
                JSONObject adsObject = new JSONObject(content);
                JSONObject persObject = adsObject.getJSONObject("PERS");
                int persStarting = persObject.getInt("starting");
                int persInterval = persObject.getInt("interval");
                String persAdId = persObject.getString("ADID");
                JSONObject nonPersObject = adsObject.getJSONObject("NON_PERS");
                int nonPersStarting = nonPersObject.getInt("starting");
                int nonPersInterval = nonPersObject.getInt("interval");
                String nonPersAdId = nonPersObject.getString("ADID");
                // All six values are parsed into locals before any field is written. A missing key
                // or wrong type therefore throws before assignment and leaves every previous
                // threshold and unit ID in place, instead of half of them updated.
                pers_starting = persStarting;
                pers_interval = persInterval;
                pers_rest_AdId = persAdId;
                non_pers_starting = nonPersStarting;
                non_pers_interval = nonPersInterval;
                non_pers_rest_AdId = nonPersAdId;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null unit ID makes loadInterstitial(String) pick the ID from the consent level and the
     * number of articles read.
     */
    @Override
    public void loadInterstitial() {
        loadInterstitial(null);
    }

    /**
     * Defaults to an adaptive banner with the unit ID chosen from the consent level.
     */
    @Override
    public void loadNewsAdView(Configuration newConfig, int orientation) {
        loadNewsAdView(newConfig, orientation, true);
    }

    /**
     * Starts a once-a-day load only when no ad is held, no retry is pending and no request is in
     * flight. The unit ID comes from a string resource chosen by consent level, with no
     * High/Medium fallback chain.
     */
    @Override
    public void loadOneADayInterstitialAd() {
        if (oneADayInterstitialAd == null && !oneADayInterstitialReloading && !oneADayInterstitialLoading) {
            String oneADayAdID;
            if (consentLevel == ADS_PERSONALIZED) {
                oneADayAdID = activity.getString(R.string.AdMobOneADayMediationPersID);
            } else {
                oneADayAdID = activity.getString(R.string.AdMobOneADayMediationNonPersID);
            }
            AdRequest.Builder adRequestBuilder = getAdRequestBuilder(true);
            // Set before the request, so a second call during loading sees it and does nothing.
            oneADayInterstitialLoading = true;
            InterstitialAd.load(mActivity, oneADayAdID, adRequestBuilder.build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    MyLog.d(TAG, "oneADayInterstitial onAdFailedToLoad " + loadAdError.toString());
                    oneADayInterstitialLoading = false;
                    // A failure schedules one retry of the whole method after 5000 ms. Unlike the
                    // banner and regular-interstitial retries it doesn't check the paused flag, so
                    // it repeats every 5 s for as long as loads keep failing.
                    if (!oneADayInterstitialReloading) {
                        oneADayInterstitialReloading = true;
                        oneADayInterstitialAd = null;
                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the flag first lets the guard at the top of
                                // loadOneADayInterstitialAd pass on the retry.
                                oneADayInterstitialReloading = false;
                                loadOneADayInterstitialAd();
                            }
                        }, 5000);
                    } else {
                        MyLog.d(TAG, "oneADayInterstitial already reloading");
                    }
                }

                @Override
                public void onAdLoaded(InterstitialAd fInterstitial) {
                    ResponseInfo ad = fInterstitial.getResponseInfo();
                    MyLog.d_always(TAG, "oneADayInterstitial onAdLoaded " + ad.getResponseId() + " " + ad.getMediationAdapterClassName());
                    // With the ad stored and both flags cleared, later load calls do nothing until
                    // the show callback drops the ad.
                    oneADayInterstitialAd = fInterstitial;
                    oneADayInterstitialReloading = false;
                    oneADayInterstitialLoading = false;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Pauses whichever banner views exist and sets the flag read by delayed retries. Neither
     * interstitial is affected.
     */
    @Override
    public void onPause() {
        if (newsAdViewPortrait != null) {
            newsAdViewPortrait.pause();
            MyLog.d_always(TAG,"newsAdViewPortrait paused");
        }
        if (newsAdViewLandscape != null) {
            newsAdViewLandscape.pause();
            MyLog.d_always(TAG,"newsAdViewLandscape paused");
        }
        paused = true;
    }

    /**
     * Resumes existing banner views and clears the flag. Retries dropped while paused are not
     * restarted here, so loading resumes only through the host's later ensure or reload calls.
     */
    @Override
    public void onResume() {
        if (newsAdViewPortrait != null) {
            newsAdViewPortrait.resume();
            MyLog.d_always(TAG,"newsAdViewPortrait resume");
        }
        if (newsAdViewLandscape != null) {
            newsAdViewLandscape.resume();
            MyLog.d_always(TAG,"newsAdViewLandscape resumed");
        }
        paused = false;
    }

    /**
     * Unlike ensureNewsAdViewLandscapeLoaded, this re-requests an existing view even in
     * STATE_LOADED, ignores the needs-reloading flag and leaves the state field unchanged. Only a
     * missing view is rebuilt.
     */
    @Override
    public void reloadNewsAdLandscape(Configuration newConfig) {
        if (newsAdViewLandscape != null) {
            if (!newsAdViewLandscape.isLoading()) {
                loadAdView(newsAdViewLandscape);
            }
        } else {
            loadNewsAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Portrait counterpart with the same rules: an idle existing view is re-requested, and a
     * missing one is rebuilt.
     */
    @Override
    public void reloadNewsAdPortrait(Configuration newConfig) {
        if (newsAdViewPortrait != null) {
            if (!newsAdViewPortrait.isLoading()) {
                loadAdView(newsAdViewPortrait);
            }
        } else {
            loadNewsAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns true when a held once-a-day ad was handed to show, and false when none is loaded.
     * The callback is attached just before showing, so only an actual show records the timestamp
     * and releases the ad. The next ad loads only when loadOneADayInterstitialAd is called again.
     */
    @Override
    public boolean checkAndShowOneADayInterstitialAd() {
        if (oneADayInterstitialAd != null) {
            MyLog.i_always(TAG,"Showing OneADayIntst");
            oneADayInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    MyLog.d(TAG, "oneADayInterstitial onAdOpened");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stores the show time in ms since the epoch under
                    // "ads_one_a_day_interstitial_ts". apply writes the preference asynchronously.
                    editor.putLong("ads_one_a_day_interstitial_ts", System.currentTimeMillis()).apply();
                    oneADayInterstitialAd = null;
                    oneADayInterstitialReloading = false;
                }
            });
            oneADayInterstitialAd.show(activity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the held interstitial if there is one, and an exception from show is discarded. The
     * field is cleared later by the full-screen callback attached in onAdLoaded, not here.
     */
    @Override
    public void showInterstitialImpl() {
        if (interstitial != null) {
            try {
                interstitial.show(activity);
            } catch (Exception e) {}
        }
    }

    /**
     * Loads the regular interstitial for the given unit ID, or picks one when adID is null. It
     * returns early if a load is in flight or the Globals budget is zero or below (the value -100
     * passes). Otherwise it marks loading, clears any held ad, builds the shared callback on first
     * use, records the chosen ID and starts the request.
     */
    public void loadInterstitial(String adID) {
        if (interstitialLoading) {
            MyLog.d(TAG, "loadInterstitial: interstitial already loading");
            return;
        }

        int availableInterstitials = Globals.getInstance().getAvailableInterstitials(activity);
        if (availableInterstitials != -100 && availableInterstitials <= 0) {
            return;
        }

        // Set before the ID choice and the request, so calls made from ensureInterstitialLoading
        // or a retry while this load runs return at the first check. Both callback outcomes clear
        // it.
        interstitialLoading = true;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The article count stored under the base class preference key decides whether the
        // remote-config unit ID replaces the resource chain. It defaults to 0 when the preference
        // is absent.
        int numArticlesRead = sharedPreferences.getInt(prefNumArticleRead, 0);
        String mAdID = adID;
        // A caller-supplied ID, such as the one passed by the failure retry, skips all of this
        // selection.
        if (mAdID == null) {
            if (consentLevel == ADS_PERSONALIZED) {
                // Example with personalized consent: pers_starting 5, a non-empty pers_rest_AdId
                // and 7 articles read select pers_rest_AdId. With 3 articles read, or
                // pers_starting 0, the resource IDs are tried in the order High, Medium, base, and
                // empty strings are skipped.
                if (pers_starting > 0 && pers_rest_AdId != null && !pers_rest_AdId.isEmpty() && numArticlesRead >= pers_starting) {
                    mAdID = pers_rest_AdId;
                } else {
                    mAdID = activity.getString(R.string.AdMobInterstitialMediationPersIDHigh);
                    if (mAdID == null || mAdID.isEmpty()) {
                        mAdID = activity.getString(R.string.AdMobInterstitialMediationPersIDMedium);
                    }
                    if (mAdID == null || mAdID.isEmpty()) {
                        mAdID = activity.getString(R.string.AdMobInterstitialMediationPersID);
                    }
                }
            } else {
                // Same rule as the personalized branch, using the non-personalized threshold,
                // remote unit ID and resource chain.
                if (non_pers_starting > 0 && non_pers_rest_AdId != null && !non_pers_rest_AdId.isEmpty() && numArticlesRead >= non_pers_starting) {
                    mAdID = non_pers_rest_AdId;
                } else {
                    mAdID = activity.getString(R.string.AdMobInterstitialMediationNonPersIDHigh);
                    if (mAdID == null || mAdID.isEmpty()) {
                        mAdID = activity.getString(R.string.AdMobInterstitialMediationNonPersIDMedium);
                    }
                    if (mAdID == null || mAdID.isEmpty()) {
                        mAdID = activity.getString(R.string.AdMobInterstitialMediationNonPersID);
                    }
                }
            }
        }
        MyLog.d_always(TAG, "Loading interstitial numArt: " + numArticlesRead + " ID: " + mAdID);

        // Cleared before the request, so isInterstitialReady reports false while the new ad loads.
        interstitial = null;

        if (interstitialCallback == null) {
            // Created once, so its success and failure handlers serve every later load through the
            // currentInterstitialAdId and interstitialFailedReloadMS fields.
            interstitialCallback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    MyLog.d(TAG, "interstitial onAdFailedToLoad " + loadAdError.toString());
                    interstitialLoading = false;

                    final String mAdID;

                    long reloadMS = 100L;

                    // A null current ID passes null on, so the retry selects again through the
                    // consent and article-count rules.
                    if (currentInterstitialAdId == null) {
                        mAdID = null;
                    } else if (consentLevel == ADS_PERSONALIZED) {
                        if (currentInterstitialAdId.equals(activity.getString(R.string.AdMobInterstitialMediationPersIDHigh))) {
                            String retry = activity.getString(R.string.AdMobInterstitialMediationPersIDMedium);
                            if (retry == null || retry.isEmpty()) {
                                retry = activity.getString(R.string.AdMobInterstitialMediationPersID);
                            }
                            mAdID = retry;
                            reloadMS = 100L;
                        } else if (currentInterstitialAdId.equals(activity.getString(R.string.AdMobInterstitialMediationPersIDMedium))) {
                            mAdID = activity.getString(R.string.AdMobInterstitialMediationPersID);
                            reloadMS = 100L;
                        } else {
                            // Backoff trace: successive base-ID failures wait 1000, 2000, 4000,
                            // 8000 and then 16000 ms. Once the delay reaches 16000 the doubling
                            // stops, so every later failure keeps waiting 16000 ms until a load
                            // succeeds.
                            mAdID = activity.getString(R.string.AdMobInterstitialMediationPersID);
                            reloadMS = interstitialFailedReloadMS;
                            if (interstitialFailedReloadMS < 16000) {
                                interstitialFailedReloadMS *= 2;
                            }
                        }
                    } else {
                        if (currentInterstitialAdId.equals(activity.getString(R.string.AdMobInterstitialMediationNonPersIDHigh))) {
                            String retry = activity.getString(R.string.AdMobInterstitialMediationNonPersIDMedium);
                            if (retry == null || retry.isEmpty()) {
                                retry = activity.getString(R.string.AdMobInterstitialMediationNonPersID);
                            }
                            mAdID = retry;
                            reloadMS = 100L;
                        } else if (currentInterstitialAdId.equals(activity.getString(R.string.AdMobInterstitialMediationNonPersIDMedium))) {
                            mAdID = activity.getString(R.string.AdMobInterstitialMediationNonPersID);
                            reloadMS = 100L;
                        } else {
                            // Same backoff as the personalized branch, using the same counter.
                            mAdID = activity.getString(R.string.AdMobInterstitialMediationNonPersID);
                            reloadMS = interstitialFailedReloadMS;
                            if (interstitialFailedReloadMS < 16000) {
                                interstitialFailedReloadMS *= 2;
                            }
                        }
                    }

                    MyLog.d(TAG, "Reloading interstitial with delay " + reloadMS + " mAdID " + mAdID);
                    interstitial = null;
                    // The retry is dropped if the manager is paused when it fires.
                    // interstitialLoading is already false, so a later ensureInterstitialLoading
                    // can start a fresh load.
                    mUIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                loadInterstitial(mAdID);
                            }
                        }
                    }, reloadMS);
                }

                @Override
                public void onAdLoaded(InterstitialAd fInterstitial) {
                    ResponseInfo ad = fInterstitial.getResponseInfo();
                    MyLog.d_always(TAG, "interstitial onAdLoaded " + (ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "responseinfo null"));
                    AdsAdMob.this.interstitial = fInterstitial;
                    interstitialLoading = false;
                    interstitialFailedReloadMS = 1000;

                    fInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            // Sends the click event only when the analytics helper reports it
                            // enabled. A JSON or null-pointer error while building the payload is
                            // printed, and the send calls after it are skipped.
                            super.onAdClicked();
                            ResponseInfo ad = fInterstitial.getResponseInfo();
                            MyLog.d_always(TAG, "InterstitialAd onAdClicked " + (ad.getResponseId() != null ? ad.getResponseId() : "null response info"));
                            if (MobileServices.isAmplitudeEnabled()) {
                                JSONObject event = new JSONObject();
                                try {
                                    event.put("source", ad.getMediationAdapterClassName());
                                    event.put("id", ad.getResponseId());
                                    event.put("ad_id", fInterstitial.getAdUnitId());
                                    // "pers" is added only when the host is the reader activity,
                                    // and it reads that activity's adStatus rather than this
                                    // manager's consentLevel.
                                    if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                        event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                                    }
                                    event.put("ad_config", Globals.getInstance().adsConfigName);
                                    MobileServices.sendAmplitudeEvent("ad:google_interstitial:clicked", event);
                                    MobileServices.logEvent(AdsAdMob.this.mActivity, "ad:google_interstitial:clicked", event);
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            ResponseInfo ad = fInterstitial.getResponseInfo();
                            MyLog.d_always(TAG, "InterstitialAd was dismissed " + (ad.getResponseId() != null ? ad.getResponseId() : "null response info"));
                            if (MobileServices.isAmplitudeEnabled()) {
                                JSONObject event = new JSONObject();
                                try {
                                    event.put("source", ad.getMediationAdapterClassName());
                                    event.put("id", ad.getResponseId());
                                    event.put("ad_id", fInterstitial.getAdUnitId());
                                    if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                        event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                                    }
                                    event.put("ad_config", Globals.getInstance().adsConfigName);
                                    MobileServices.sendAmplitudeEvent("ad:google_interstitial:dismissed", event);
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            ResponseInfo ad = fInterstitial.getResponseInfo();
                            MyLog.d_always(TAG, "InterstitialAd failed to show " + (ad.getResponseId() != null ? ad.getResponseId() : "null response info"));
                            AdsAdMob.this.interstitial = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            AdsAdMob.this.interstitial = null;
                            ResponseInfo ad = fInterstitial.getResponseInfo();
                            MyLog.d_always(TAG, "InterstitialAd was shown id: " +
                                    (ad.getResponseId() != null ? ad.getResponseId() + " from " + ad.getMediationAdapterClassName() : "responseinfo null"));
                            JSONObject event = new JSONObject();
                            try {
                                event.put("source", ad.getMediationAdapterClassName());
                                event.put("id", ad.getResponseId());
                                event.put("ad_id", fInterstitial.getAdUnitId());
                                if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                    event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                                }
                                event.put("ad_config", Globals.getInstance().adsConfigName);
                                MobileServices.sendAmplitudeEvent("ad:google_interstitial:shown", event);
                                MobileServices.logEvent(AdsAdMob.this.mActivity, "ad:google_interstitial:shown", event);
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    fInterstitial.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {
                            long micros = adValue.getValueMicros();
                            String currencyCode = adValue.getCurrencyCode();
                            int precision = adValue.getPrecisionType();
                            String adUnitId = fInterstitial.getAdUnitId();
                            MyLog.d("AdValue", "Interstitial micros " + micros + " cur " + currencyCode + " precision " + precision + " adid " + adUnitId);

                            String source = "admob";
                            ResponseInfo resp = fInterstitial.getResponseInfo();
                            if (resp != null) {
                                AdapterResponseInfo adapterresp = resp.getLoadedAdapterResponseInfo();
                                if (adapterresp != null) {
                                    source = adapterresp.getAdSourceName();
                                    MyLog.d("AdValue", "Interstitial src " + source +
                                            " id " + adapterresp.getAdSourceId() +
                                            " instance " + adapterresp.getAdSourceInstanceName() +
                                            " id " + adapterresp.getAdSourceInstanceId());
                                }

                                // The mediation group and A/B test extras are only logged and are
                                // not part of the revenue record.
                                Bundle extras = resp.getResponseExtras();
                                String groupname = extras.getString("mediation_group_name");
                                String testname = extras.getString("mediation_ab_test_name");
                                String testvariant = extras.getString("mediation_ab_test_variant");

                                MyLog.d("AdValue", "Interstitial med grp " + groupname +
                                        " testname " + testname + " variant " + testvariant);
                            }
                            MobileServices.logAdRevenue(mActivity, source, "Interstitial", adUnitId,
                                    Currency.getInstance(currencyCode), (double) micros / 1000000.0, precision);
                        }
                    });
                }
            };
        }

        // Built after the callback exists, so the request always uses the shared handler.
        AdRequest.Builder adRequestBuilder = getAdRequestBuilder(true);

        // Recorded before the request, so the shared failure callback knows which unit failed.
        currentInterstitialAdId = mAdID;
        InterstitialAd.load(activity, mAdID, adRequestBuilder.build(), interstitialCallback);
    }

    /**
     * Passes no unit ID, so the 4-argument overload picks one from the consent level.
     */
    public void loadNewsAdView(Configuration newConfig, int orientation, boolean isAdaptive) {
        loadNewsAdView(newConfig, orientation, isAdaptive, null);
    }

    /**
     * Builds a new AdView for one orientation and replaces the previous one in its field and
     * container. It picks the unit ID, attaches a paid-event listener, places the view at the top
     * of the container, builds that orientation's listener, sets the size and starts the request.
     * The arguments are kept by the failure handler, which calls this method again with a fallback
     * ID.
     */
    public void loadNewsAdView(final Configuration config, final int orientation, boolean isAdaptive, String adID) {
        // resizeNewsAdContainerView only logs the screen height, so no container sizing happens
        // before the view is built.
        resizeNewsAdContainerView(config, orientation);
        final AdView newsAdView = new AdView(activity);
        // An ID passed by a failure retry is used as given. Otherwise empty High and Medium
        // resources fall through to the base ID for the consent level.
        if (adID != null) {
            newsAdView.setAdUnitId(adID);
        } else {
            if (consentLevel == ADS_PERSONALIZED) {
                String unitId = mActivity.getString(R.string.AdMobMediationPersIDHigh);
                if (unitId == null || unitId.isEmpty()) {
                    unitId = mActivity.getString(R.string.AdMobMediationPersIDMedium);
                }
                if (unitId == null || unitId.isEmpty()) {
                    unitId = mActivity.getString(R.string.AdMobMediationPersID);
                }
                newsAdView.setAdUnitId(unitId);
            } else {
                String unitId = mActivity.getString(R.string.AdMobMediationNonPersIDHigh);
                if (unitId == null || unitId.isEmpty()) {
                    unitId = mActivity.getString(R.string.AdMobMediationNonPersIDMedium);
                }
                if (unitId == null || unitId.isEmpty()) {
                    unitId = mActivity.getString(R.string.AdMobMediationNonPersID);
                }
                newsAdView.setAdUnitId(unitId);
            }
        }
        // Reads the captured view rather than the orientation field, so revenue is attributed to
        // the view that earned it even after a rebuild. The value is divided by 1000000 as for the
        // interstitial, and "Banner" is the format label.
        newsAdView.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                long micros = adValue.getValueMicros();
                String currencyCode = adValue.getCurrencyCode();
                int precision = adValue.getPrecisionType();
                String adUnitId = newsAdView.getAdUnitId();
                MyLog.d("AdValue", "micros " + micros + " cur " + currencyCode + " precision " + precision + " adid " + adUnitId);

                String source = "admob";
                ResponseInfo resp = newsAdView.getResponseInfo();
                if (resp != null) {
                    AdapterResponseInfo adapterresp = resp.getLoadedAdapterResponseInfo();
                    if (adapterresp != null) {
                        source = adapterresp.getAdSourceName();
                        MyLog.d("AdValue", "src " + source +
                                " id " + adapterresp.getAdSourceId() +
                                " instance " + adapterresp.getAdSourceInstanceName() +
                                " id " + adapterresp.getAdSourceInstanceId());
                    }

                    Bundle extras = resp.getResponseExtras();
                    String groupname = extras.getString("mediation_group_name");
                    String testname = extras.getString("mediation_ab_test_name");
                    String testvariant = extras.getString("mediation_ab_test_variant");

                    MyLog.d("AdValue", "med grp " + groupname + " testname " + testname + " variant " + testvariant);
                }
                MobileServices.logAdRevenue(mActivity, source, "Banner", adUnitId, Currency.getInstance(currencyCode),
                        (double) micros/1000000.0, precision);
            }
        });
        // Full width, wrapped height, pinned to the top and centred in the container.
        RelativeLayout.LayoutParams newsAdViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        newsAdViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        newsAdViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        AdSize adSize;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The field takes the new view before the container check. removeAllViews then
            // detaches whatever view the container held before.
            newsAdViewPortrait = newsAdView;
            if (newsAdContainerViewPortrait != null) {
                newsAdContainerViewPortrait.removeAllViews();
                newsAdContainerViewPortrait.addView(newsAdView, newsAdViewParams);
            } else {
                // A null container ends the method here, before a listener, size or request is set
                // on the new view.
                MyLog.d_always("ADS", "Error, newsAdContainerViewPortrait is null");
                return;
            }

            // A rebuilt view starts in STATE_NONE until its listener reports a load or a failure.
            newsAdViewPortraitState = STATE_NONE;
            newsAdViewPortraitListener = new AdListener() {
                @Override
                public void onAdClicked() {
                    // The handlers read the newsAdViewPortrait field rather than the captured
                    // view, so after a rebuild they report on the newest portrait view.
                    ResponseInfo ad = newsAdViewPortrait.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewPortrait onAdClicked " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                    if (MobileServices.isAmplitudeEnabled()){
                        JSONObject event = new JSONObject();
                        try {
                            if (ad != null) {
                                event.put("source", ad.getMediationAdapterClassName());
                                event.put("id", ad.getResponseId());
                            }
                            event.put("orientation", "portrait");
                            event.put("ad_id", newsAdViewPortrait.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                            }
                            event.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:clicked", event);
                            MobileServices.logEvent(AdsAdMob.this.mActivity, "ad:google_banner:clicked", event);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onAdClosed() {
                    ResponseInfo ad = newsAdViewPortrait.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewPortrait onAdClosed " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    ResponseInfo ad = newsAdViewPortrait.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewPortrait onAdFailedToLoad " + (ad != null && ad.getResponseId() != null ? ad.getResponseId() : "") + " " + error.toString());
                    if (!newsAdViewPortraitReloading) {
                        newsAdViewPortraitReloading = true;
                        newsAdViewPortraitState = STATE_ERROR;
                        long reloadMS = 0L;
                        String newAdID = null;
                        if (newsAdViewPortrait.getAdUnitId().equals(mActivity.getResources().getString(R.string.AdMobMediationPersIDHigh))) {
                            newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersIDMedium);
                            if (newAdID == null || newAdID.isEmpty()) {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersID);
                            }
                            reloadMS = 100L;
                        } else if (newsAdViewPortrait.getAdUnitId().equals(mActivity.getResources().getString(R.string.AdMobMediationPersIDMedium))) {
                            newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersID);
                            reloadMS = 100L;
                        } else if (newsAdViewPortrait.getAdUnitId().equals(mActivity.getResources().getString(R.string.AdMobMediationNonPersIDHigh))) {
                            newAdID = mActivity.getResources().getString(R.string.AdMobMediationNonPersIDMedium);
                            if (newAdID == null || newAdID.isEmpty()) {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationNonPersID);
                            }
                            reloadMS = 100L;
                        } else {
                            if (consentLevel == ADS_PERSONALIZED) {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersID);
                            } else {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationNonPersID);
                            }
                            reloadMS = 2000L;
                        }
                        MyLog.d(TAG,"Reloading newsAdViewPortrait with delay " + reloadMS + " adId " + newAdID);
                        final String finalAdId = newAdID;
                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The flag clears even when paused drops the rebuild, so a later
                                // failure can schedule a new retry.
                                newsAdViewPortraitReloading = false;
                                if (!paused) {
                                    // The retry builds a whole new adaptive AdView with the
                                    // fallback ID instead of reloading the failed view.
                                    loadNewsAdView(config, orientation, true, finalAdId);
                                }
                            }
                        }, reloadMS);
                    } else {
                        MyLog.d(TAG, "newsAdViewPortrait already reloading");
                    }
                }

                @Override
                public void onAdImpression() {
                    ResponseInfo ad = newsAdViewPortrait.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewPortrait onAdImpression " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                    if (MobileServices.isAmplitudeEnabled()) {
                        JSONObject event = new JSONObject();
                        try {
                            if (ad != null) {
                                event.put("source", ad.getMediationAdapterClassName());
                                event.put("id", ad.getResponseId());
                            }
                            event.put("orientation", "portrait");
                            event.put("ad_id", newsAdViewPortrait.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                            }
                            event.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:shown", event);
                            MobileServices.logEvent(AdsAdMob.this.mActivity, "ad:google_banner:shown", event);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    Globals globals = Globals.getInstance();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdsAdMob.this.mActivity);
                    globals.decrementBanners(AdsAdMob.this.mActivity, prefs);
                    if (!globals.shouldShowBanners(AdsAdMob.this.mActivity, prefs)) {
                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The teardown pauses and hides this specific view, removes it
                                // from its root view, and then hides and empties the portrait
                                // container. newsAdViewPortrait stays non-null afterwards.
                                newsAdViewPortraitReloading = false;
                                View parent = newsAdView.getRootView();
                                newsAdView.pause();
                                newsAdView.setVisibility(View.GONE);
                                if (parent != null && (parent instanceof ViewGroup)) {
                                    ((ViewGroup) parent).removeView(newsAdView);
                                }
                                newsAdViewPortrait.setVisibility(View.GONE);
                                newsAdContainerViewPortrait.removeAllViews();
                                newsAdContainerViewPortrait.setVisibility(View.GONE);
                            }
                        }, 45000);
                    }
                }

                @Override
                public void onAdLoaded() {
                    ResponseInfo ad = newsAdViewPortrait.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewPortrait onAdLoaded " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                    AdsAdMob.this.newsAdViewPortraitState = STATE_LOADED;
                    // Fit the container to the ad only when its height is between 50dp and 15% of the screen
                    int height = newsAdViewPortrait.getHeight();
                    // Example at density 2.75 on a 2340 px tall screen: the bounds are 137 px (50
                    // dp truncated) and 351 px (15%). A 150 px ad sets the container to 150, while
                    // a height of 0 or 400 px makes the container wrap its content.
                    if (height > 0 && height >= (int) (50 * mActivity.getResources().getDisplayMetrics().density) &&
                            height <= (int) (mActivity.getResources().getDisplayMetrics().heightPixels * 0.15)) {
                        newsAdContainerViewPortrait.getLayoutParams().height = height;
                    } else {
                        newsAdContainerViewPortrait.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    MyLog.d(TAG,"NewsAdView Portrait " + newsAdViewPortrait.getWidth() + "x" + newsAdViewPortrait.getHeight() +
                            " current container height " + newsAdContainerViewPortrait.getLayoutParams().height);
                }

                @Override
                public void onAdOpened() {
                    ResponseInfo ad = newsAdViewPortrait.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewPortrait onAdOpened " + (ad != null && ad.getResponseId() != null ? ad.getResponseId() : ""));
                }
            };
            // The adaptive size uses the portrait width in dp from the constructor. The
            // non-adaptive case uses the fixed SMART_BANNER size.
            if (isAdaptive) {
                adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, portraitWidth);
                MyLog.d(TAG, "Portrait Adaptive size height:" + adSize.getHeight() + " " + adSize.getHeightInPixels(activity) + "px");
            } else {
                adSize = AdSize.SMART_BANNER;
                MyLog.d(TAG, "Portrait size smart banner");
            }
            newsAdView.setAdListener(newsAdViewPortraitListener);
            // Cleared here, so later ensure calls reuse this view instead of rebuilding it. This
            // line is reached only when the container existed.
            newsAdPortraitNeedsReloading = false;
        } else {
            // Mirrors the portrait branch with the landscape field, container, state, retry guard
            // and width.
            newsAdViewLandscape = newsAdView;
            if (newsAdContainerViewLandscape != null) {
                newsAdContainerViewLandscape.removeAllViews();
                newsAdContainerViewLandscape.addView(newsAdView, newsAdViewParams);
            } else {
                // As in portrait, a null landscape container ends the method before a listener,
                // size or request is set.
                MyLog.d_always("ADS", "Error, newsAdContainerViewLandscape is null");
                return;
            }

            newsAdViewLandscapeState = STATE_NONE;
            newsAdViewLandscapeListener = new AdListener() {
                @Override
                public void onAdClicked() {
                    ResponseInfo ad = newsAdViewLandscape.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewLandscape onAdClicked " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                    if (MobileServices.isAmplitudeEnabled()){
                        JSONObject event = new JSONObject();
                        try {
                            if (ad != null) {
                                event.put("source", ad.getMediationAdapterClassName());
                                event.put("id", ad.getResponseId());
                            }
                            event.put("orientation", "landscape");
                            event.put("ad_id", newsAdViewLandscape.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                            }
                            event.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:clicked", event);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onAdClosed() {
                    ResponseInfo ad = newsAdViewLandscape.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewLandscape onAdClosed " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    ResponseInfo ad = newsAdViewLandscape.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewLandscape onAdFailedToLoad " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null") +
                            error.toString());
                    if (!newsAdViewLandscapeReloading) {
                        newsAdViewLandscapeReloading = true;
                        newsAdViewLandscapeState = STATE_ERROR;
                        long reloadMS = 0L;
                        String newAdID = null;
                        if (newsAdViewLandscape.getAdUnitId().equals(mActivity.getResources().getString(R.string.AdMobMediationPersIDHigh))) {
                            newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersIDMedium);
                            if (newAdID == null || newAdID.isEmpty()) {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersID);
                            }
                            reloadMS = 100L;
                        } else if (newsAdViewLandscape.getAdUnitId().equals(mActivity.getResources().getString(R.string.AdMobMediationPersIDMedium))) {
                            newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersID);
                            reloadMS = 100L;
                        } else if (newsAdViewLandscape.getAdUnitId().equals(mActivity.getResources().getString(R.string.AdMobMediationNonPersIDHigh))) {
                            newAdID = mActivity.getResources().getString(R.string.AdMobMediationNonPersIDMedium);
                            if (newAdID == null || newAdID.isEmpty()) {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationNonPersID);
                            }
                            reloadMS = 100L;
                        } else {
                            if (consentLevel == ADS_PERSONALIZED) {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationPersID);
                            } else {
                                newAdID = mActivity.getResources().getString(R.string.AdMobMediationNonPersID);
                            }
                            reloadMS = 2000L;
                        }
                        MyLog.d(TAG,"Reloading newsAdViewLandscape with delay " + reloadMS + " adId " + newAdID);
                        final String finalAdId = newAdID;
                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The flag clears before the paused check, so a dropped retry
                                // doesn't block later failures from scheduling.
                                newsAdViewLandscapeReloading = false;
                                if (!paused) {
                                    loadNewsAdView(config, orientation, true, finalAdId);
                                }
                            }
                        }, reloadMS);
                    } else {
                        MyLog.d(TAG, "newsAdViewLandscape already reloading");
                    }
                }

                @Override
                public void onAdImpression() {
                    ResponseInfo ad = newsAdViewLandscape.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewLandscape onAdImpression " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                    if (MobileServices.isAmplitudeEnabled()) {
                        JSONObject event = new JSONObject();
                        try {
                            if (ad != null) {
                                event.put("source", ad.getMediationAdapterClassName());
                                event.put("id", ad.getResponseId());
                            }
                            event.put("orientation", "landscape");
                            event.put("ad_id", newsAdViewLandscape.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                event.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);
                            }
                            event.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:shown", event);
                            MobileServices.logEvent(AdsAdMob.this.mActivity, "ad:google_banner:shown", event);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    Globals globals = Globals.getInstance();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdsAdMob.this.mActivity);
                    globals.decrementBanners(AdsAdMob.this.mActivity, prefs);
                    if (!globals.shouldShowBanners(AdsAdMob.this.mActivity, prefs)) {
                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                newsAdViewLandscapeReloading = false;
                                View parent = newsAdView.getRootView();
                                newsAdView.pause();
                                newsAdView.setVisibility(View.GONE);
                                if (parent != null && (parent instanceof ViewGroup)) {
                                    ((ViewGroup) parent).removeView(newsAdView);
                                }
                                newsAdViewLandscape.setVisibility(View.GONE);
                                newsAdContainerViewLandscape.removeAllViews();
                                newsAdContainerViewLandscape.setVisibility(View.GONE);
                            }
                        }, 45000);
                    }
                }

                @Override
                public void onAdLoaded() {
                    ResponseInfo ad = newsAdViewLandscape.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewLandscape onAdLoaded " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                    AdsAdMob.this.newsAdViewLandscapeState = STATE_LOADED;
                    // Fit the container to the ad only when its height is between 50dp and 15% of the screen
                    int height = newsAdViewLandscape.getHeight();
                    if (height > 0 && height >= (int) (50 * mActivity.getResources().getDisplayMetrics().density) &&
                            height <= (int) (mActivity.getResources().getDisplayMetrics().heightPixels * 0.15)) {
                        newsAdContainerViewLandscape.getLayoutParams().height = height;
                    } else {
                        newsAdContainerViewLandscape.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    MyLog.d(TAG,"NewsAdView Landscape " + newsAdViewLandscape.getWidth() + "x" + newsAdViewLandscape.getHeight());
                }

                @Override
                public void onAdOpened() {
                    ResponseInfo ad = newsAdViewLandscape.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewLandscape onAdOpened " + (ad != null && ad.getResponseId() != null ? (ad.getResponseId() + " " + ad.getMediationAdapterClassName()) : "Response info null"));
                }
            };
            // Adaptive sizing uses the landscape width in dp from the constructor.
            if (isAdaptive) {
                adSize = AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(activity, landscapeWidth);
                MyLog.d(TAG,"Landscape Adaptive size height:" + adSize.getHeight() + " " + adSize.getHeightInPixels(activity) + "px");
            } else {
                adSize = AdSize.SMART_BANNER;
                MyLog.d(TAG, "Landscape size smart banner");
            }
            // Cleared only after the view is attached, so a missing container leaves the flag set
            // and the next ensure call rebuilds.
            newsAdView.setAdListener(newsAdViewLandscapeListener);
            newsAdLandscapeNeedsReloading = false;
        }
        // An AdSize.INVALID result from the adaptive call falls back to SMART_BANNER. The size and
        // unit ID are both set on the new view before the request is sent.
        newsAdView.setAdSize(adSize.equals(AdSize.INVALID) ? AdSize.SMART_BANNER : adSize);
        newsAdView.setVisibility(View.VISIBLE);
        // The request goes through the shared builder, so consent extras match those of the
        // interstitials.
        loadAdView(newsAdView);
    }

    /**
     * Logs the screen height in dp from the given configuration and changes no layout.
     */
    private void resizeNewsAdContainerView(Configuration newConfig, int orientation) {
        MyLog.d(TAG,"screenheightdp " + newConfig.screenHeightDp);
    }

}
