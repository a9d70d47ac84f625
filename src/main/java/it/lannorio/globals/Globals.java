/*
 * Holds app-wide shared state for ad limits, remote configuration, server URLs, HTTP clients and
 * background library setup. getInstance returns one shared object, whose cached thread pool runs
 * the init* tasks; a wait* method whose done flag is still false blocks on the future stored by
 * its init* call, so that init* call has to come first. getVariablesFromRemoteConf turns remote
 * config strings into server lists, URLs, feature flags and an ad config, which setAdsConfig
 * parses into per-format counts and position lists. Daily ad allowances live in default
 * SharedPreferences under curday* keys: they are reset on the first query of a new day and lowered
 * by the decrement* methods. getHttpclient caches one OkHttp client per connect timeout, and
 * BLDownloadRunnable uses it to fetch and load the URL blacklist.
 */
package it.lannorio.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.realm.Realm;

import it.lannorio.AppLovin;
import it.lannorio.FBAppInit;
import it.lannorio.MobileServices;
import it.lannorio.interfaces.OnAdsConfigInterface;
import it.lannorio.newsengine.R;
import it.lannorio.utils.ConsentManagement;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.WebViewFeature;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Process-wide singleton: the constructor is private and ourInstance is created once at class
 * load, so every caller reads and writes the same fields.
 */
public class Globals {

  public static final String REMOTE_CONFIG_ADMOB_PERS_ID = "AdMobMediationPersID";
  public static final String REMOTE_CONFIG_ADMOB_NON_PERS_ID = "AdMobMediationNonPersID";
  public static final String REMOTE_CONFIG_AD_RELOAD_AFTER = "ad_reload_after";

  /**
   * Values for remote_config_status, which starts at REMOTE_CONFIG_FETCH_NOT_STARTED.
   */
  public static final int REMOTE_CONFIG_FETCH_NOT_STARTED = 0;
  public static final int REMOTE_CONFIG_FETCH_STARTED = 1;
  public static final int REMOTE_CONFIG_FETCH_FINISHED_SUCCESS = 2;
  public static final int REMOTE_CONFIG_FETCH_FINISHED_ERROR = 3;

  // *****************************************************************************************
  // ******************* Singleton
  // *****************************************************************************************

  private static final Globals ourInstance = new Globals();

  /**
   * Cached pool that creates threads on demand; it runs the init* tasks and the blacklist
   * download, and getThreadExecutor hands it to other callers.
   */
  private final ExecutorService threadExecutor;
  private PrettyTime pt;
  /**
   * Timestamp paired with uri by setUri; 0 or less means nothing has been stored yet.
   */
  private long date;
  private String uri;

  /**
   * Futures of the background init tasks; the matching wait* methods call get() on them, so each
   * stays null until its init* method submits a task.
   */
  private Future futureAudienceNetwork;
  private Future futureMobileAds;
  private Future futureRealm;
  private Future futurePrettyTime;
  private Future futureApplovin;

  /**
   * Sorted blacklist lines; it stays null until BLDownloadRunnable reads a non-empty file, and a
   * later load swaps in a new list rather than changing this one.
   */
  private ArrayList<String> urlBlacklist;
  /**
   * One client per connect timeout in milliseconds, created lazily by getHttpclient; every entry
   * shares the single cache below.
   */
  private HashMap<Long, OkHttpClient> httpclients;
  private Cache cache;

  /**
   * Filled by initSERVERS_ARRAY and getVariablesFromRemoteConf; STATS_URL and PUSH_URL are set to
   * null when remote config gives an empty value.
   */
  private String BACKEND_URL = null;
  private String[] SERVERS_ARRAY = null;
  private String STATS_URL = null;
  private String PUSH_URL = null;

  /**
   * Set only after Picasso accepted a singleton built on one of these clients, so a failed attempt
   * is retried with the next new client.
   */
  private boolean picassoHttpSet = false;
  /**
   * Null until getVariablesFromRemoteConf runs; every branch there assigns it, so it is non-null
   * afterwards.
   */
  public Boolean mostRecentRCDefault = null;
  public String MRFDef;
  public String MRFeedsDefault = null;
  public String defaultImagePosition;
  public String runningAdsConfig;
  public String adsConfigName = "undef";

  /**
   * Per-day limits from setAdsConfig; a missing banners or interstitials entry becomes -100,
   * meaning no limit, while a missing natives or taboolas entry becomes 0, meaning none.
   */
  public int adsConfigBanners;
  public int adsConfigBannersNonPers;
  public int adsConfigInterstitials;
  public int adsConfigInterstitialsNonPers;
  /**
   * Position lists parsed from the JSON arrays; the NonPers lists may be the very same objects as
   * the personalized ones when the NP keys are absent.
   */
  public ArrayList<Integer> adsConfigInterstitialAdsPosition;
  public ArrayList<Integer> adsConfigInterstitialAdsPositionNonPers;
  public int adsConfigNatives;
  public int adsConfigNativesNonPers;
  public ArrayList<Integer> adsConfigNativeAdsPosition;
  public ArrayList<Integer> adsConfigNativeAdsPositionNonPers;
  public int adsConfigTaboolas;
  public int adsConfigTaboolasNonPers;
  public ArrayList<Integer> adsConfigTaboolaAdsPosition;
  public ArrayList<Integer> adsConfigTaboolaAdsPositionNonPers;
  public String adsConfig;
  public boolean darkModeEnabled;
  public boolean mostRecentEnabled;
  private String DefaultAdsConfig;
  /**
   * Holds one of the REMOTE_CONFIG_FETCH_* codes.
   */
  public int remote_config_status = REMOTE_CONFIG_FETCH_NOT_STARTED;
  public boolean adsInited = false;

  /**
   * Set true by the init tasks when they finish (or at once when no init is needed), letting the
   * wait* methods return without touching a future.
   */
  private boolean initDoneMobileAds = false;
  private boolean initDoneApplovin = false;
  private boolean initDoneAudienceNetwork = false;
  private boolean initDoneRealm = false;
  /**
   * URL of the last blacklist handed to a download task, used by loadBList to avoid starting the
   * same download twice.
   */
  private String currentBLUrlList = null;
  private OnAdsConfigInterface remoteConfigCallback;

  /**
   * A cached pool keeps idle threads for reuse and adds threads as needed, so several init tasks
   * can run at once.
   */
  private Globals() {

    threadExecutor = Executors.newCachedThreadPool();
  }

  /**
   * Requests a TLSv1.2 context and updates the security provider through Google Play services.
   */
  public static void initializeSSLContext(Context myContext) {

    // The returned context is not kept; the call only reports, through the printed stack trace,
    // when TLSv1.2 is not available.
    try {
      SSLContext.getInstance("TLSv1.2");
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    try {
      // installIfNeeded runs synchronously on the calling thread; when Play services are missing
      // or need repair, the exception is printed and the app goes on with the existing provider.
      ProviderInstaller.installIfNeeded(myContext.getApplicationContext());
    }
    catch (GooglePlayServicesRepairableException e) {
      e.printStackTrace();
    }
    catch (GooglePlayServicesNotAvailableException e) {
      e.printStackTrace();
    }

  }

  // Returns the builder unchanged.
  public static OkHttpClient.Builder enableTls12OnPreLollipop(Context context,
      OkHttpClient.Builder client) {

    return client;
  }

  /**
   * Convenience overload that resolves the default SharedPreferences and applies the daily reset.
   */
  private void checkAdsConfigDay(Context context) {

    checkAdsConfigDay(PreferenceManager.getDefaultSharedPreferences(context));
  }

  /**
   * Restores the last ad config saved by storeAdsConfig; returns false when none was saved or when
   * setAdsConfig rejects it as unparseable JSON.
   */
  public boolean activateStoredAdsconfig(Context context) {

    SharedPreferences defautSharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String storedAdsConfig = defautSharedPreferences.getString("AdsConfig", null);
    if (storedAdsConfig != null) {
      return setAdsConfig(context, storedAdsConfig);
    }
    return false;
  }

  /**
   * Dark mode is offered when the resource flag forces it, or else when the WebView supports
   * FORCE_DARK, so web content can follow the theme.
   */
  public boolean darkModeUsable(Context context) {

    return context.getResources().getBoolean(R.bool.darkModeAlwaysEnabled) || WebViewFeature.isFeatureSupported("FORCE_DARK");
  }

  /**
   * Uses the default preferences; the counting rule is in the two-argument overload.
   */
  public void decrementBanners(Context context) {

    decrementBanners(context, PreferenceManager.getDefaultSharedPreferences(context));
  }

  public void decrementInterstitials(Context context) {

    SharedPreferences np = PreferenceManager.getDefaultSharedPreferences(context);
    int availableInterstitials = getAvailableInterstitials(context, np);

    // -100 means unlimited and is left alone; other values drop by one until they reach -90.
    // Example: 1 becomes 0, after which shouldShowInterstitials returns false; -89 becomes -90 and
    // stays there, so decrementing never produces the -100 sentinel.
    if (availableInterstitials != -100 && availableInterstitials > -90) {
      availableInterstitials--;
      np.edit().putInt("curdayInterstitials", availableInterstitials).apply();
    }
  }

  public void decrementNatives(Context context) {

    SharedPreferences np = PreferenceManager.getDefaultSharedPreferences(context);
    int availableNatives = getAvailableNatives(context, np);

    if (availableNatives != -100 && availableNatives > -90) {
      availableNatives--;
      np.edit().putInt("curdayNatives", availableNatives).apply();
    }
  }

  public void decrementTaboolas(Context context) {

    SharedPreferences np = PreferenceManager.getDefaultSharedPreferences(context);
    int availableTaboolas = getAvailableTaboolas(context, np);

    if (availableTaboolas != -100 && availableTaboolas > -90) {
      availableTaboolas--;
      // commit writes synchronously on the calling thread, unlike the apply used by the other
      // decrement methods.
      np.edit().putInt("curdayTaboolas", availableTaboolas).commit();
    }
  }

  /**
   * Each getAvailable* overload here resolves the default preferences; the value is today's
   * remaining count, after the daily reset check.
   */
  public int getAvailableBanners(Context context) {

    return getAvailableBanners(context, PreferenceManager.getDefaultSharedPreferences(context));
  }

  public int getAvailableInterstitials(Context context) {

    return getAvailableInterstitials(context,
        PreferenceManager.getDefaultSharedPreferences(context));
  }

  public int getAvailableNatives(Context context) {

    return getAvailableNatives(context, PreferenceManager.getDefaultSharedPreferences(context));
  }

  public int getAvailableTaboolas(Context context) {

    return getAvailableTaboolas(context, PreferenceManager.getDefaultSharedPreferences(context));
  }

  /**
   * Read lazily from the string resource and kept for the life of the process, so later calls need
   * no Context lookup.
   */
  public String getDefaultAdsConfig(Context context) {
    if (DefaultAdsConfig == null) {
      DefaultAdsConfig = context.getString(R.string.DefaultAdsConfig);
    }
    return DefaultAdsConfig;
  }

  public OkHttpClient getHttpclient(Context context) {

    // Default connect timeout of 5000 ms; clients are cached per timeout, so this always returns
    // the same client once built.
    return getHttpclient(context, 5000L);
  }

  /**
   * Blocks until the initPrettyTime task has run; an interrupt repeats the wait, and a failed task
   * is only printed, leaving pt null.
   */
  public PrettyTime getPrettyTime() {

    if (pt == null) {
      boolean retry = true;
      while (retry) {
        retry = false;
        try {
          futurePrettyTime.get();
        }
        catch (ExecutionException e) {
          e.printStackTrace();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
          retry = true;
        }
      }
    }

    return pt;
  }

  /**
   * Pulls each remote config value, falls back to resources where a value is missing, and applies
   * the result to this singleton. The three display defaults are then saved with commit;
   * mostRecentRCDefault is set on every path below, so its unboxing in putBoolean has a value.
   */
  public void getVariablesFromRemoteConf(Context context) {

    String serversArrayjson = MobileServices.RemoteConfig_GetString(context, "SERVERS_ARRAY");
    // An empty string means no remote value, so the SERVERS_ARRAY from initSERVERS_ARRAY stays in
    // place.
    if (!"".equals(serversArrayjson)) {
      MyLog.d("RemoteConfigSRVRS_ARRAY", "Get String: " + serversArrayjson);
      try {
        JSONArray serversJsonArray = new JSONArray(serversArrayjson);
        if (serversJsonArray.length() > 0) {
          String[] array = new String[serversJsonArray.length()];
          for (int j = 0; j < serversJsonArray.length(); j++) {
            array[j] = serversJsonArray.getString(j);
          }
          Globals.getInstance().setSERVERS_ARRAY(array);
          // String.join exists on Android only from API 26, so the joined list is logged only
          // there.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyLog.d("RemoteConfigSRVRS_ARRAY",
                "Got new servers array: " + String.join(" ", array));
          }
        }
      }
      catch (JSONException e) {
        MyLog.d("RemoteConfigSRVRS_ARRAY", "JSON Error " + e.getMessage());
        e.printStackTrace();
      }
    }
    else {
      MyLog.d("RemoteConfigSRVRS_ARRAY", "Got Default value");
    }

    // An empty value clears STATS_URL to null, so getStatsUrl callers see no endpoint; PUSH_URL
    // below follows the same rule.
    String stats_url = Utils.RemoteConfig_GetString(context, "STATS_URL");
    if (!"".equals(stats_url) && !"".equals(stats_url)) {
      Globals.getInstance().setSTATS_URL(stats_url);
    }
    else {
      Globals.getInstance().setSTATS_URL(null);
    }

    String push_url = Utils.RemoteConfig_GetString(context, "PUSH_URL");
    if (!"".equals(push_url) && !"".equals(push_url)) {
      Globals.getInstance().setPUSH_URL(push_url);
    }
    else {
      Globals.getInstance().setPUSH_URL(null);
    }

    // The config is saved only when setAdsConfig accepts it, so activateStoredAdsconfig never
    // restores a string that failed to parse.
    String newAdsConfig = MobileServices.RemoteConfig_GetString(context, "AdsConfig");
    if (newAdsConfig != null && !newAdsConfig.isEmpty()) {
      if (setAdsConfig(context, newAdsConfig)) {
        storeAdsConfig(context, newAdsConfig);
      }
    }

    String amplitudeConfig = MobileServices.RemoteConfig_GetString(context, "Amplitude");
    MyLog.d("AMPL", "Amplitude config: " + amplitudeConfig);
    // Enabled for "True" or "Enabled" in any case, or any value starting with an upper-case P.
    // Example: "partial" leaves it off, "Partial" turns it on; null or empty turns it off.
    if (amplitudeConfig != null && !amplitudeConfig.isEmpty() && (
        amplitudeConfig.equalsIgnoreCase("True") || amplitudeConfig.equalsIgnoreCase("Enabled")
            || amplitudeConfig.startsWith("P"))) {
      MobileServices.setAmplitudeEnabled(true);
    }
    else {
      MobileServices.setAmplitudeEnabled(false);
    }
    String amplitudeAllEventsConfig =
        MobileServices.RemoteConfig_GetString(context, "AmplitudeAllEvents");
    MyLog.d("AMPL", "Amplitude all events config: " + amplitudeAllEventsConfig);
    if (amplitudeAllEventsConfig != null && !amplitudeAllEventsConfig.isEmpty() && (
        amplitudeAllEventsConfig.equalsIgnoreCase("True") || amplitudeAllEventsConfig.equalsIgnoreCase(
            "Enabled") || amplitudeAllEventsConfig.startsWith("P"))) {
      MobileServices.setAmplitudeAllEventsEnabled(true);
    }
    else {
      MobileServices.setAmplitudeAllEventsEnabled(false);
    }

    // "Y" and "N" (any case) decide directly; null or any other value falls back to the
    // enableMRByDefault resource.
    String mrfDefaultRC = MobileServices.RemoteConfig_GetString(context, "MostRecentRCDefault");
    if (mrfDefaultRC == null) {
      Globals.getInstance().mostRecentRCDefault =
          context.getResources().getBoolean(R.bool.enableMRByDefault);
    }
    else if (mrfDefaultRC.equalsIgnoreCase("Y")) {
      Globals.getInstance().mostRecentRCDefault = true;
    }
    else if (mrfDefaultRC.equalsIgnoreCase("N")) {
      Globals.getInstance().mostRecentRCDefault = false;
    }
    else {
      Globals.getInstance().mostRecentRCDefault =
          context.getResources().getBoolean(R.bool.enableMRByDefault);
    }

    // Null or empty uses the string resource; the image position below follows the same pattern.
    String MRFeedsDefaultRC = MobileServices.RemoteConfig_GetString(context, "MRFeedsDefault");
    if (MRFeedsDefaultRC == null || MRFeedsDefaultRC.isEmpty()) {
      Globals.getInstance().MRFeedsDefault = context.getResources().getString(R.string.MRFeedsDefault);
    }
    else {
      Globals.getInstance().MRFeedsDefault = MRFeedsDefaultRC;
    }

    String defaultImagePositionRC = MobileServices.RemoteConfig_GetString(context, "ImagePosDefault");
    if (defaultImagePositionRC == null || defaultImagePositionRC.isEmpty()) {
      defaultImagePosition = context.getResources().getString(R.string.defaultImagePosition);
    }
    else {
      defaultImagePosition = defaultImagePositionRC;
    }

    // Save to default shared preferences
    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
        .edit()
        .putBoolean("MostRecentFromRemoteConfig", mostRecentRCDefault)
        .putString("MRFeedsDefaultFromRemoteConfig", MRFeedsDefault)
        .putString("ImagePosDefaultFromRemoteConfig", defaultImagePosition)
        .commit();
  }

  /**
   * Decided by the consent state held in ConsentManagement.
   */
  public boolean hasAdsPersonalization(Context context) {

    return ConsentManagement.canShowPersonalizedAds(context);
  }

  /**
   * With asForInterstitialActivity the init runs on the thread pool and
   * waitAudienceNetworkInitDone can block on it; otherwise it runs on the caller's thread and no
   * future is stored.
   */
  public void initAudienceNetwork(final Context context,
      boolean asForInterstitialActivity) {

    if (FBAppInit.shouldInitialize(context)) {
      // Cleared first so that a waiter started after this call blocks on the new task instead of
      // returning early.
      initDoneAudienceNetwork = false;
      if (asForInterstitialActivity) {
        futureAudienceNetwork = threadExecutor.submit(new Runnable() {
          @Override
          public void run() {

            Thread.currentThread().setName("initAudienceNetwork");
            FBAppInit.initAudienceNetwork(context);
            initDoneAudienceNetwork = true;
          }
        });
      }
      else {
        FBAppInit.initAudienceNetwork(context);
        initDoneAudienceNetwork = true;
      }
    }
    else {
      // Nothing to initialize, so waiters return at once.
      initDoneAudienceNetwork = true;
    }
  }

  /**
   * Submits MobileAds setup once per process; later calls find futureMobileAds set and do nothing,
   * even with another Context.
   */
  public void initMobileAds(Context context) {

    MyLog.d("MobileAds", "initMobileAds");
    final Context mContext = context;

    if (futureMobileAds == null) {
      futureMobileAds = threadExecutor.submit(new Runnable() {
        @Override
        public void run() {

          Thread.currentThread().setName("initMobileAds");
          MobileAds.initialize(mContext);
          // Ads start muted: volume 0 and muted flag set before initDoneMobileAds releases the
          // waiters.
          MobileAds.setAppVolume(0);
          MobileAds.setAppMuted(true);
          MyLog.d_always("MobileAds", "Initialized muted");
          initDoneMobileAds = true;
        }
      });
    }
  }

  /**
   * Each call with AppLovin present submits a new task and resets the flag; without it the flag is
   * set so waitApplovinInitDone does not block.
   */
  public void initApplovin(Context context) {

    if (AppLovin.hasApplovin()) {
      initDoneApplovin = false;
      final Context mContext = context;
      futureApplovin = threadExecutor.submit(new Runnable() {
        @Override
        public void run() {

          Thread.currentThread().setName("initApplovin");
          AppLovin.initAppLovin(mContext);
          initDoneApplovin = true;
        }
      });
    }
    else {
      initDoneApplovin = true;
    }
  }

  /**
   * Builds PrettyTime off the calling thread; getPrettyTime waits on this future, so this must be
   * called before the first getPrettyTime.
   */
  public void initPrettyTime() {

    futurePrettyTime = threadExecutor.submit(new Runnable() {
      @Override
      public void run() {

        Thread.currentThread().setName("initPrettyTime");
        pt = new PrettyTime();
      }
    });
  }

  /**
   * Realm.init runs on the pool; waitRealmInitDone blocks on this future until initDoneRealm is
   * set.
   */
  public void initRealm(final Context context) {

    futureRealm = threadExecutor.submit(new Runnable() {
      @Override
      public void run() {
        Realm.init(context);
        initDoneRealm = true;
      }
    });
  }

  /**
   * Loads the backend URL and the fallback server list from resources; getVariablesFromRemoteConf
   * can later replace the list.
   */
  public void initSERVERS_ARRAY(Context context) {

    BACKEND_URL = context.getString(R.string.burl);

    try {
      SERVERS_ARRAY = context.getResources().getStringArray(R.array.fallbackServers);
    }
    catch (Exception e) {
      // A missing resource counts as no list and takes the fallback below.
      SERVERS_ARRAY = null;
    }

    // fallbackServers array can be null or empty
    if (SERVERS_ARRAY == null || SERVERS_ARRAY.length < 1 || SERVERS_ARRAY[0].isEmpty()) {
      // Example: an empty fallbackServers array, or one whose first entry is "", yields a
      // one-element array holding burl.
      SERVERS_ARRAY = new String[]{BACKEND_URL};
    }
  }

  /**
   * Null or empty URLs are ignored.
   */
  public void loadBList(Context context, String blistFileUrl) {
    if (blistFileUrl != null && !blistFileUrl.isEmpty()) {
      // The URL is recorded before the download finishes, so a repeat call with the same URL while
      // it runs does not start a second task; a different URL always starts one.
      if (currentBLUrlList == null || !currentBLUrlList.equals(blistFileUrl)) {
        currentBLUrlList = blistFileUrl;
        this.getThreadExecutor().submit(new BLDownloadRunnable(context, blistFileUrl));
      }
    }
  }

  public void loadDarkModeSetting(Context context) {

    loadDarkModeSetting(context, PreferenceManager.getDefaultSharedPreferences(context));
  }

  /**
   * Forwards the fetch time to the registered callback; without one it only logs a warning.
   */
  public void notifyConfigReceived(long milis) {
    if (remoteConfigCallback != null) {
      remoteConfigCallback.onRemoteConfigCallback(milis);
    }
    else {
      MyLog.i_always("LANNORIO", "Warning, notifyConfigReceived called but callback not set");
    }
  }

  /**
   * Parses a JSON ad config into the adsConfig* fields. Returns false only for null or unparseable
   * JSON; otherwise each block below is parsed on its own, missing keys take defaults, and the
   * result is true even if every key is absent. Fields are written as parsing goes, so the earlier
   * values are replaced even when later blocks fail.
   */
  public boolean setAdsConfig(Context context, String storedAdsConfig) {

    if (storedAdsConfig == null) {
      return false;
    }

    JSONObject jReader;
    try {
      jReader = new JSONObject(storedAdsConfig);
    }
    catch (JSONException e) {
      MyLog.d_always("AdsConfig", "Error while parsing config", e);
      e.printStackTrace();
      return false;
    }

    // configName is also sent as the ad_config user property, and to Amplitude when enabled;
    // without it the name stays "undef".
    try {
      adsConfigName = jReader.getString("configName");
      MobileServices.getInstance(context).AnalyticsSetUserProperty(context, "ad_config", adsConfigName);
      if (MobileServices.isAmplitudeEnabled()) {
        MobileServices.setAmplitudeUserProperty("ad_config", adsConfigName);
      }
    }
    catch (JSONException e) {
      MyLog.d_always("AdsConfig", "Error while parsing config", e);
      adsConfigName = "undef";
    }

    // -100 is the sentinel that shouldShowBanners treats as no daily limit.
    try {
      adsConfigBanners = jReader.getInt("banners");
    }
    catch (JSONException e) {
      MyLog.d_always("AdsConfig", "Error while parsing config", e);
      adsConfigBanners = -100;
    }

    // The count is read before the array, so a config with "interstitials" but no "interstitial"
    // array still ends at -100; positions read before a bad entry stay in the list.
    adsConfigInterstitialAdsPosition = new ArrayList<>();
    try {
      adsConfigInterstitials = jReader.getInt("interstitials");
      JSONArray t = jReader.getJSONArray("interstitial");
      for (int i = 0; i < t.length(); i++) {
        adsConfigInterstitialAdsPosition.add(t.getInt(i));
      }
    }
    catch (JSONException e) {
      MyLog.d_always("AdsConfig", "Error while parsing config", e);
      adsConfigInterstitials = -100;
    }

    // Unlike banners and interstitials, a missing natives block gives 0, so no native ads are
    // shown.
    adsConfigNativeAdsPosition = new ArrayList<>();
    try {
      adsConfigNatives = jReader.getInt("natives");
      JSONArray t = jReader.getJSONArray("native");
      for (int i = 0; i < t.length(); i++) {
        adsConfigNativeAdsPosition.add(t.getInt(i));
      }
    }
    catch (JSONException e) {
      MyLog.d_always("AdsConfig", "Error while parsing config", e);
      adsConfigNatives = 0;
    }

    adsConfigTaboolaAdsPosition = new ArrayList<>();
    try {
      adsConfigTaboolas = jReader.getInt("taboolas");
      JSONArray t = jReader.getJSONArray("taboola");
      for (int i = 0; i < t.length(); i++) {
        adsConfigTaboolaAdsPosition.add(t.getInt(i));
      }
    }
    catch (JSONException e) {
      MyLog.d_always("AdsConfig", "Error while parsing config", e);
      adsConfigTaboolas = 0;
    }

    // NON PERS

    try {
      adsConfigBannersNonPers = jReader.getInt("NPbanners");
    }
    catch (JSONException e) {
      adsConfigBannersNonPers = adsConfigBanners;
    }

    try {
      adsConfigInterstitialsNonPers = jReader.getInt("NPinterstitials");
      JSONArray t = jReader.getJSONArray("NPinterstitial");
      adsConfigInterstitialAdsPositionNonPers = new ArrayList<>();
      for (int i = 0; i < t.length(); i++) {
        adsConfigInterstitialAdsPositionNonPers.add(t.getInt(i));
      }
    }
    catch (JSONException e) {
      adsConfigInterstitialsNonPers = adsConfigInterstitials;
      // The fallback reuses the personalized list object itself, so both fields point to one list.
      adsConfigInterstitialAdsPositionNonPers = adsConfigInterstitialAdsPosition;
    }

    try {
      adsConfigNativesNonPers = jReader.getInt("NPnatives");
      adsConfigNativeAdsPositionNonPers = new ArrayList<>();
      JSONArray t = jReader.getJSONArray("NPnative");
      for (int i = 0; i < t.length(); i++) {
        adsConfigNativeAdsPositionNonPers.add(t.getInt(i));
      }
    }
    catch (JSONException e) {
      adsConfigNativesNonPers = adsConfigNatives;
      adsConfigNativeAdsPositionNonPers = adsConfigNativeAdsPosition;
    }

    try {
      adsConfigTaboolasNonPers = jReader.getInt("NPtaboolas");
      adsConfigTaboolaAdsPositionNonPers = new ArrayList<>();
      JSONArray t = jReader.getJSONArray("NPtaboola");
      for (int i = 0; i < t.length(); i++) {
        adsConfigTaboolaAdsPositionNonPers.add(t.getInt(i));
      }
    }
    catch (JSONException e) {
      adsConfigTaboolasNonPers = adsConfigTaboolas;
      adsConfigTaboolaAdsPositionNonPers = adsConfigTaboolaAdsPosition;
    }

    // everything went fine
    adsConfig = storedAdsConfig;
    // adsConfig is assigned only on this path, so hasAdsConfig is true only after a config parsed
    // as JSON.
    return true;
  }

  /**
   * Cached copy of the ShowNewButton preference; null until first read or written.
   */
  Boolean showNewButton = null;

  /**
   * Updates the preference and the cache together so later reads need no preference lookup.
   */
  public void setNewButtonShowing(Context context, boolean newVal) {

    SharedPreferences np =
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    np.edit().putBoolean("ShowNewButton", newVal).apply();
    showNewButton = newVal;
  }

  /**
   * Applies the theme from darkModeEnabled, so loadDarkModeSetting should run first; setTheme must
   * come before the Context inflates views. Analytics and crash logging are skipped when mbs is
   * null.
   */
  public void setThemeAccordingToDarkMode(Context context, MobileServices mbs) {

    if (darkModeEnabled) {
      context.setTheme(R.style.myapp_darkTheme);
      if (mbs != null) {
        mbs.AnalyticsSetUserProperty(context, "colorTheme", "Dark");
        MobileServices.crashLog("Dark Mode on");
      }
    }
    else {
      context.setTheme(R.style.myapp_lightTheme);
      if (mbs != null) {
        mbs.AnalyticsSetUserProperty(context, "colorTheme", "Light");
        MobileServices.crashLog("Dark Mode off");
      }
    }
  }

  /**
   * True when there is no limit (-100) or at least one banner is left today; 0 or a negative count
   * hides banners.
   */
  public boolean shouldShowBanners(Context context) {

    int i = Globals.getInstance().getAvailableBanners(context);
    return i == -100 || i > 0;
  }

  // if i is -100 it means that the value of ad configuration has not been stored. Show ad now!
  // @see it.lannorio.globals.Globals#adsConfigBanners

  public boolean shouldShowInterstitials(Context context) {

    int i = Globals.getInstance().getAvailableInterstitials(context);
    return i == -100 || i > 0;
  }

  public boolean shouldShowNatives(Context context) {

    int i = Globals.getInstance().getAvailableNatives(context);
    return i == -100 || i > 0;
  }

  /**
   * Defaults to true when the preference was never written.
   */
  public boolean shouldShowNewButtonInActionBarDrawerToggle(Context context) {

    if (showNewButton == null) {
      SharedPreferences np =
          PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
      showNewButton = np.getBoolean("ShowNewButton", true);
    }
    return showNewButton;
  }

  public boolean shouldShowTaboolas(Context context) {

    int i = Globals.getInstance().getAvailableTaboolas(context);
    return i == -100 || i > 0;
  }

  /**
   * Saved with apply; activateStoredAdsconfig reads the same key.
   */
  public void storeAdsConfig(Context context, String newAdsConfig) {

    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
        .edit()
        .putString("AdsConfig", newAdsConfig)
        .apply();
  }

  /**
   * Returns at once when initDoneApplovin is true; otherwise blocks on futureApplovin, repeating
   * after an interrupt and printing a failure of the task.
   */
  public void waitApplovinInitDone() {

    boolean retry;
    if (!initDoneApplovin) {
      retry = false;
      do {
        retry = false;
        try {
          futureApplovin.get();
        }
        catch (ExecutionException e) {
          e.printStackTrace();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
          retry = true;
        }
      }
      while (retry);
    }
  }

  /**
   * Same waiting rule as waitApplovinInitDone, on the Audience Network future.
   */
  public void waitAudienceNetworkInitDone() {

    boolean retry;
    if (!initDoneAudienceNetwork) {
      retry = false;
      do {
        retry = false;
        try {
          futureAudienceNetwork.get();
        }
        catch (ExecutionException e) {
          e.printStackTrace();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
          retry = true;
        }
      }
      while (retry);
    }
  }

  /**
   * Same waiting rule, on the MobileAds future; the debug logs mark when the caller blocks and
   * wakes.
   */
  public void waitMobileAdsInitDone() {

    MyLog.d("MobileAds", "waitMobileAdsInitDone");

    boolean retry;
    if (!initDoneMobileAds) {
      retry = false;
      do {
        retry = false;
        try {
          MyLog.d("MobileAds", "suspending");
          futureMobileAds.get();
          MyLog.d("MobileAds", "awaken");
        }
        catch (ExecutionException e) {
          e.printStackTrace();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
          retry = true;
        }
      }
      while (retry);
    }
  }

  /**
   * Same waiting rule, on the Realm future.
   */
  public void waitRealmInitDone() {

    boolean retry;
    if (!initDoneRealm) {
      retry = false;
      do {
        retry = false;
        try {
          futureRealm.get();
        }
        catch (ExecutionException e) {
          e.printStackTrace();
        }
        catch (InterruptedException e) {
          e.printStackTrace();
          retry = true;
        }
      }
      while (retry);
    }
  }

  /**
   * Resets the daily allowances when the stored day of year differs from today. Example: config
   * banners 3, today day 42, stored 41: ADSDayOfYear becomes 42 and curdayBanners 3; three
   * decrementBanners calls then bring it to 0 until the day changes.
   */
  private void checkAdsConfigDay(SharedPreferences np) {

    Calendar cal = Calendar.getInstance();
    int dayOfTheYear = cal.get(Calendar.DAY_OF_YEAR);
    int lastDayOfTheYear = np.getInt("ADSDayOfYear", -1);

    // -1 is the default for a first run; the counters are copied from the current adsConfig*
    // values, so a config set later the same day takes effect only on the next day.
    if (lastDayOfTheYear == -1 || lastDayOfTheYear != dayOfTheYear) {
      np.edit()
          .putInt("ADSDayOfYear", dayOfTheYear)
          .putInt("curdayBanners", adsConfigBanners)
          .putInt("curdayInterstitials", adsConfigInterstitials)
          .putInt("curdayNatives", adsConfigNatives)
          .putInt("curdayTaboolas", adsConfigTaboolas)
          .commit();
    }
  }

  /**
   * Returns the cached client for this timeout or builds one; all clients share one Cache object
   * and one cache directory under the app cache dir.
   */
  public OkHttpClient getHttpclient(Context mContext, long timeout) {
    if (httpclients == null) {
      httpclients = new HashMap<Long, OkHttpClient>();
    }

    OkHttpClient httpclient = httpclients.get(timeout);

    if (httpclient == null) {
      // Install an HTTP cache in the application cache directory.
      File cacheDirectory = new File(mContext.getCacheDir(), "lannorio-cache");
      if (!cacheDirectory.exists()) {
        cacheDirectory.mkdirs();
      }

      // Created once and reused, since one directory is shared by every client.
      if (cache == null) {
        int cacheSize = 50 * 1024 * 1024; // 50 MiB
        cache = new Cache(cacheDirectory, cacheSize);
      }

      // OkHttp requires HTTP_1_1 in this list; HTTP_2 first lets it be negotiated where the server
      // supports it.
      List<Protocol> protocols = new ArrayList<>();
      protocols.add(Protocol.HTTP_2);
      protocols.add(Protocol.HTTP_1_1);
      // CLEARTEXT in the specs lets plain http URLs through as well as TLS ones.
      OkHttpClient.Builder builder = new OkHttpClient.Builder()
          .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
          .protocols(protocols)
          .connectTimeout(timeout, TimeUnit.MILLISECONDS)
          .cache(cache);

      // The builder is changed in place, so the return value can be ignored.
      enableTls12OnPreLollipop(mContext, builder);

      httpclient = builder.build();

      // Picasso's downloader is set to the first client built
      if (!picassoHttpSet) {

        // Picasso refuses a second singleton with an exception; that is logged and picassoHttpSet
        // stays false.
        try {
          Picasso.setSingletonInstance(new Picasso.Builder(mContext)
              .downloader(new OkHttp3Downloader(httpclient))
              .build());

          picassoHttpSet = true;
        }
        catch (Exception e) {
          MyLog.d_always("PicassoInit", e.getMessage());
        }
      }

      // Stored only after build, so a failure above leaves no entry and the next call tries again.
      httpclients.put(timeout, httpclient);
    }

    return httpclient;
  }

  public ExecutorService getThreadExecutor() {

    return threadExecutor;
  }

  /**
   * Sets darkModeEnabled from the appColorTheme preference: "L" light, "D" dark, "A" follows the
   * system night mode. Any other value leaves the field unchanged.
   */
  public void loadDarkModeSetting(Context context, SharedPreferences np) {

    // When dark mode cannot be used, the stored preference is ignored.
    if (!darkModeUsable(context)) {
      darkModeEnabled = false;
      return;
    }

    String newMode =
        np.getString("appColorTheme", context.getString(R.string.pref_app_color_theme_default_value));
    // Example: "A" with the system in night mode becomes "D"; an undefined night mode becomes "L".
    if ("A".equals(newMode)) {
      int nightModeFlags =
          context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      switch (nightModeFlags) {
        case Configuration.UI_MODE_NIGHT_YES:
          newMode = "D";
          break;
        case Configuration.UI_MODE_NIGHT_NO:
        case Configuration.UI_MODE_NIGHT_UNDEFINED:
        default:
          newMode = "L";
          break;
      }
    }

    if ("L".equals(newMode)) {
      darkModeEnabled = false;
    }
    else if ("D".equals(newMode)) {
      darkModeEnabled = true;
    }
  }

  /**
   * Same rules as the Context-only overloads, with caller-supplied preferences.
   */
  public boolean shouldShowBanners(Context context, SharedPreferences np) {

    int i = getInstance().getAvailableBanners(context, np);
    return i == -100 || i > 0;
  }

  public boolean shouldShowInterstitials(Context context, SharedPreferences np) {

    int i = getInstance().getAvailableInterstitials(context, np);
    return i == -100 || i > 0;
  }

  public boolean shouldShowNatives(Context context, SharedPreferences np) {

    int i = getInstance().getAvailableNatives(context, np);
    return i == -100 || i > 0;
  }

  /**
   * Same -100 and -90 bounds as decrementInterstitials.
   */
  public void decrementBanners(Context context, SharedPreferences np) {

    int b = getAvailableBanners(context, np);
    if (b != -100 && b > -90) {
      b--;
      np.edit().putInt("curdayBanners", b).apply();
    }
  }

  /**
   * Runs the daily reset first, so the value read is today's; when the key is absent the current
   * config value is returned.
   */
  public int getAvailableBanners(Context context, SharedPreferences np) {

    checkAdsConfigDay(np);
    return np.getInt("curdayBanners", adsConfigBanners);
  }

  public int getAvailableInterstitials(Context context, SharedPreferences np) {

    checkAdsConfigDay(np);
    return np.getInt("curdayInterstitials", adsConfigInterstitials);
  }

  public int getAvailableNatives(Context context, SharedPreferences np) {

    checkAdsConfigDay(np);
    return np.getInt("curdayNatives", adsConfigNatives);
  }

  public int getAvailableTaboolas(Context context, SharedPreferences np) {

    checkAdsConfigDay(np);
    return np.getInt("curdayTaboolas", adsConfigTaboolas);
  }

  /**
   * In-memory counters allowing two hints each per process; they are not saved.
   */
  int userNotifiedReadLater = 2;

  int userNotifiedFavorite = 2;

  public static Globals getInstance() {

    return ourInstance;
  }

  public String getBACKEND_URL() {

    return BACKEND_URL;
  }

  public String getPushUrl() {
    return PUSH_URL;
  }

  public String[] getSERVERS_ARRAY() {

    return SERVERS_ARRAY;
  }

  public String getSTATS_URL() {
    return STATS_URL;
  }

  public String getStatsUrl() {

    return STATS_URL;
  }

  public String getUri() {

    return uri;
  }

  public ArrayList<String> getUrlBlacklist() {

    return urlBlacklist;
  }

  /**
   * True once setAdsConfig has accepted a config.
   */
  public boolean hasAdsConfig() {

    return this.adsConfig != null;
  }

  public void setPUSH_URL(String PUSH_URL) {

    this.PUSH_URL = PUSH_URL;
  }

  public void setRemoteConfigCallback(OnAdsConfigInterface remoteConfigCallback) {
    this.remoteConfigCallback = remoteConfigCallback;
  }

  public void setSERVERS_ARRAY(String[] SERVERS_ARRAY) {

    this.SERVERS_ARRAY = SERVERS_ARRAY;
  }

  public void setSTATS_URL(String STATS_URL) {

    this.STATS_URL = STATS_URL;
  }

  /**
   * Keeps the uri with the smallest positive timestamp. Example: (a,2000) stored, then (b,1000)
   * replaces it, then (c,3000) is ignored.
   */
  public void setUri(String uri, long milis) {

    // keep oldest
    if (date <= 0 || milis < date) {
      date = milis;
      this.uri = uri;
    }
  }

  /**
   * Returns true for the first two calls, then false for the rest of the process.
   */
  public boolean shouldNotifyUserItemFavorite() {

    if (userNotifiedFavorite > 0) {
      userNotifiedFavorite--;
      return true;
    }

    return false;
  }

  public boolean shouldNotifyUserItemReadLater() {

    if (userNotifiedReadLater > 0) {
      userNotifiedReadLater--;
      return true;
    }

    return false;
  }

  /**
   * Downloads the blacklist into the app files dir when needed, then loads its lines into
   * urlBlacklist. Inner class, so it writes the enclosing singleton's field.
   */
  public class BLDownloadRunnable implements Runnable {

    String urlList;
    Context mContext;

    public BLDownloadRunnable(Context context, String blistFileUrl) {
      urlList = blistFileUrl;
      mContext = context;
    }

    @Override
    public void run() {
      File localBLFile = new File(mContext.getFilesDir(), "blist");
      BufferedSink sink;
      SharedPreferences defaultSharedPrefs =
          PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

      try {
        // Downloads when no local file exists or the saved URL differs; otherwise the existing
        // file is reused without a network call.
        if (!localBLFile.exists() || !defaultSharedPrefs.getString("LastBlackListUrl", "")
            .equals(urlList)) {
          // Download
          MyLog.i_always("LANNORIO", "BLIST Fetching blacklist: " + urlList);
          OkHttpClient httpclient = Globals.getInstance().getHttpclient(mContext.getApplicationContext());

          Request request = new Request.Builder()
              .url(urlList)
              .build();

          // Runs synchronously on the pool thread through the Firebase Performance wrapper; an
          // IOException skips the download but the load below still runs.
          Response response = FirebasePerfOkHttpClient.execute(httpclient.newCall(request));
          try {
            ResponseBody body = response.body();
            // An error status (404, 500) keeps the earlier file. LastBlackListUrl is recorded only
            // after the body was written, so a failed download or one without a body is retried
            // on the next run.
            if (response.isSuccessful() && body != null) {
              sink = Okio.buffer(Okio.sink(localBLFile));
              try {
                sink.writeAll(body.source());
              } finally {
                sink.close();
              }
              defaultSharedPrefs.edit().putString("LastBlackListUrl", urlList).commit();
            }
          } finally {
            // Closes the body as well.
            response.close();
          }
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      // Load into globals
      MyLog.i_always("LANNORIO", "BLIST Loading blacklist " + defaultSharedPrefs.getString(
          "LastBlackListUrl", "Not downloaded yet"));
      try {
        // Reads one entry per line; a file that was never written raises FileNotFoundException,
        // which is printed and leaves urlBlacklist as it was.
        BufferedReader br = new BufferedReader(new FileReader(localBLFile));

        String line;
        ArrayList<String> _bl = new ArrayList<String>();
        while ((line = br.readLine()) != null) {
          // Process the line
          _bl.add(line);
        }

        // An empty file keeps the previous list instead of clearing it.
        if (_bl.size() > 0) {
          // Blacklist searches it with binarySearch, which needs natural String order.
          Collections.sort(_bl);
          urlBlacklist = _bl;
        }
        br.close();
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
