/*
 * Wraps Firebase analytics, crash reporting, push tokens and Remote Config, plus ad consent and ad
 * revenue reporting, behind static helpers and one shared instance. Every event call, ad revenue
 * included, goes from logEvent through getInstance to AnalyticsLogEvent, which creates the
 * FirebaseAnalytics handle on first use and sanitizes the event name. initRemoteConfig chains
 * settings, XML defaults, a timeout notification and fetchAndActivate, then has Globals read the
 * activated values and runs the first-start work. The RemoteConfig_Get helpers read the same
 * FirebaseRemoteConfig singleton and take only remote values, so they depend on that fetch having
 * been activated. Every Amplitude, AppsFlyer and ironSource method has an empty body or returns
 * false.
 */
package it.lannorio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.tappx.sdk.android.Tappx;

import it.lannorio.Ads.AdsManager;
import it.lannorio.globals.Globals;
import it.lannorio.interfaces.GetTokenCallback;
import it.lannorio.newsengine.CrashWrapperApp;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.notifications.Notifications;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.util.Currency;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileServices {
    public static final String CONTENT_TYPE = "content_type";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_NAME = "item_name";
    public static final String ITEM_BRAND = "item_brand";
    public static final String SHARE = "share";
    public static final String FAVORITE_SCREEN = "favorite_screen";
    public static final String READLATER_SCREEN = "readlater_screen";
    public static final String HISTORY_SCREEN = "history_screen";
    /**
     * Log tag used by PushGetToken when fetching the token fails.
     */
    public static final String TAG = "FCM";
    /**
     * With these defaults, a key that has no remote value reads as 0 or as the empty string
     * through the two-argument getters.
     */
    public static final long DEFAULT_VALUE_FOR_LONG = 0;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static boolean amplitude_enabled = true;
    /**
     * Created when the class loads, and getInstance returns it for every context, so the analytics
     * handle cached on it is shared by all callers.
     */
    private static final MobileServices ourInstance = new MobileServices();
    /**
     * Set by startRemoteConfigTrace and stopped when the first fetchAndActivate completes; it
     * stays null until initRemoteConfig runs.
     */
    private static Trace remoteConfigTrace = null;
    /**
     * Created lazily by AnalyticsLogEvent or AnalyticsSetUserProperty; AnalyticsSetConsent reads
     * it without creating it, so one of those two must run first.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set by initRemoteConfig; until then fetchRemoteConfig does nothing.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static boolean appInviteSupported() {
        return true;
    }
    public static long RemoteConfig_GetLong(Context context, String key) {
        return RemoteConfig_GetLong(context,key,DEFAULT_VALUE_FOR_LONG);
    }

    public static String RemoteConfig_GetString(Context context, String key) {
        return RemoteConfig_GetString(context,key, DEFAULT_VALUE_FOR_STRING);
    }

    private static void startRemoteConfigTrace() {
        remoteConfigTrace = FirebasePerformance.getInstance().newTrace("remote_config_load");
        remoteConfigTrace.start();
    }

    private static void stopRemoteConfigTrace() {
        if (remoteConfigTrace != null)
            remoteConfigTrace.stop();
    }

    /**
     * Returns def unless the activated value came from the backend, so in-app defaults loaded by
     * setDefaultsAsync are ignored here. Example: a key with an XML default of 5 and no remote
     * value, called with def 0, returns 0.
     */
    public static long RemoteConfig_GetLong(Context context, String key, long def) {
        FirebaseRemoteConfigValue val = FirebaseRemoteConfig.getInstance().getValue(key);
        // 2: value comes from the remote backend
        if (val.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
            def = val.asLong();
        }
        it.lannorio.utils.MyLog.d("RemoteConfig", "Get Long " + key + " = " + def);
        return def;
    }
    /**
     * Follows the same rule as the long getter: a default or static source leaves def in place, so
     * an XML default of "abc" with def "" still returns "".
     */
    public static String RemoteConfig_GetString(@SuppressWarnings("unused") Context context,
                                                String key, String def) {
        FirebaseRemoteConfigValue val = FirebaseRemoteConfig.getInstance().getValue(key);
        // 2: value comes from the remote backend
        if (val.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
            def = val.asString();
        }
        it.lannorio.utils.MyLog.d("RemoteConfig", "Get String " + key + "=" + def);
        return def;
    }
    public static boolean allAmplitudeEventsEnabled() {
        return false;
    }

    /**
     * Replaces each character outside ASCII letters and digits with one underscore, so "my-event
     * 2" becomes "my_event_2"; null gives null. AnalyticsLogEvent applies this to every event
     * name.
     */
    public static String AnalyticsSanitizedName(String name) {
        if (name == null) return null;
        return name.replaceAll("[^a-zA-Z0-9]", "_");
    }

    public static void initAmplitude(Activity act) {
    }


    public static boolean isAmplitudeEnabled(Context context) {
        return false;
    }

    public static boolean isAmplitudeEnabled() {
        return false;
    }

    public static void setAmplitudeUserProperty(String profileName, String profileValue) {
    }
    public static void setAmplitudeEnabled(@SuppressWarnings("unused") boolean b) {
    }
    public static void setAmplitudeUserProperty(String name, boolean b) {
    }

    public static void sendAmplitudeEvent(String event, JSONObject props, boolean always) {
    }

    public static void sendAmplitudeEvent(String event, JSONObject props) {
    }

    public static void sendAmplitudeUserProperties(@SuppressWarnings("unused") LannorioRssReaderActivity activity) {
    }

    public static void setAmplitudeAllEventsEnabled(boolean b) {
    }

    /**
     * Builds the store listing link from the package name plus fixed campaign query parameters, so
     * each application id links to its own listing.
     */
    public static String getAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&utm_source=InAppInvite&utm_medium=InAppInvite&utm_campaign=InAppInvite&utm_id=InAppInvite";
    }

    public static void crashExc(Throwable ex) { FirebaseCrashlytics.getInstance().recordException(ex);}

    public static void crashLog(String log) { FirebaseCrashlytics.getInstance().log(log);}

    /**
     * Sets the Crashlytics user id to a text holding the current date and time, then uploads the
     * reports still queued on the device.
     */
    public static void sendCrashNow() {
        String tester = "Email " + new Date().toString();
        FirebaseCrashlytics.getInstance().setUserId(tester);

        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    /**
     * Each call builds a new AdMob-backed manager and passes consentLevel through unchanged.
     */
    public static AdsManager getAdsManager(LannorioRssReaderActivity act, Handler handler, int consentLevel) {
        return new AdsAdMob(act, handler, consentLevel);
    }

    /**
     * The context is not used; the same instance comes back on every call.
     */
    public static MobileServices getInstance(Context context) {
        return ourInstance;
    }

    /**
     * With consent, marks consent as given for AppLovin and Tappx and passes Tappx the IAB TCF
     * string stored in default preferences, or the literal "None" when that key is missing.
     * Without consent it only records denial and does not call setGDPRConsent.
     */
    public static void gotConsent(Context context, boolean canLoadAds) {
        if (canLoadAds) {
            AppLovin.setHasUserConsent(true, context);
            Tappx.getPrivacyManager(context.getApplicationContext()).grantPersonalInfoConsent();
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String tcstring = prefs.getString("IABTCF_TCString", "None");
            it.lannorio.utils.MyLog.d("TCF", "TCF String: " + tcstring);
            Tappx.getPrivacyManager(context).setGDPRConsent(tcstring);
        } else {
            AppLovin.setHasUserConsent(false, context);
            Tappx.getPrivacyManager(context.getApplicationContext()).denyPersonalInfoConsent();
        }
    }

    /**
     * Drops the event when source, unit, currency or value is null or when source is empty; format
     * may be null. Otherwise logs pn_ad_revenue with value in whole currency units and precision
     * as given.
     */
    public static void logAdRevenue(Context context, String source, String format, String unit, Currency currency, Double value, int precision) {
        if (source == null || unit == null || currency == null || value == null || source.isEmpty()) {
            it.lannorio.utils.MyLog.d("AdRev", "logAdRevenue: null or empty mandatory parameter");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("ad_format", format);
        bundle.putString("ad_source", source);
        bundle.putString("ad_unit_name", unit);
        bundle.putString("currency", currency.toString());
        bundle.putDouble("value", value);
        bundle.putInt("Precision", precision);

        MobileServices.logEvent(context, "pn_ad_revenue", bundle);
    }

    /**
     * Reports one paid event for a native ad. The source name comes from the adapter that served
     * the ad and falls back to "admob" when there is no response or no loaded adapter info; the
     * mediation extras are only written to the log.
     */
    public static void GotNativeAd(Context context, NativeAd ad, String unit, AdValue value) {
        final long micros = value.getValueMicros();
        final String currency = value.getCurrencyCode();
        final int precision = value.getPrecisionType();
        it.lannorio.utils.MyLog.d("AdValue", "Native micros "+micros + " cur " + currency + " precision " + precision + " adid " + unit);
        String source = "admob";

        ResponseInfo response = ad.getResponseInfo();
        if (response != null) {
            AdapterResponseInfo adapterResponse = response.getLoadedAdapterResponseInfo();
            if (adapterResponse != null) {
                source = adapterResponse.getAdSourceName();
                it.lannorio.utils.MyLog.d("AdValue", "Native src " + source + " id " + adapterResponse.getAdSourceId() + " instance " + adapterResponse.getAdSourceInstanceName() + " id " + adapterResponse.getAdSourceInstanceId());
            }
            Bundle b = response.getResponseExtras();
            it.lannorio.utils.MyLog.d("AdValue", "Native med grp "+ b.getString("mediation_group_name") + " testname " + b.getString("mediation_ab_test_name") + " variant " + b.getString("mediation_ab_test_variant"));
        }


        // Micros become currency units by dividing by one million, so 2500 micros becomes 0.0025.
        // Currency.getInstance throws for a code it does not recognize, and nothing here catches
        // that.
        MobileServices.logAdRevenue(context,
                source,
                "Native Advanced",
                unit,
                Currency.getInstance(currency),
                micros / 1e6,
                precision);

    }

    public static void AppsFlyerGotNativeAd(NativeAd ad, String unit, AdValue value) { }

    /**
     * Utils.jsonToBundle turns the JSON into a Bundle. Every logEvent overload ends in
     * AnalyticsLogEvent on the shared instance.
     */
    public static void logEvent(Context context, String s, JSONObject object) {
        logEvent(context, s, Utils.jsonToBundle(object));
    }

    public static void logEvent(Context context, String s, Bundle bundle) {
        getInstance(context).AnalyticsLogEvent(context,s,bundle);
    }

    public static void logEvent(Context context, String s, JSONObject object, boolean force) {
        logEvent(context, s, Utils.jsonToBundle(object));
    }

    public void installSplashScreen(Activity act) { }

    /**
     * Creates the handle on ourInstance if needed, then reads it through this; because getInstance
     * hands out only ourInstance, both names point at the same field on that path.
     */
    public void AnalyticsSetUserProperty(Context context, String s, String val) {
        if (ourInstance.mFirebaseAnalytics == null)
            ourInstance.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserProperty(s,val);
    }

    /**
     * Same lazy setup as AnalyticsSetUserProperty. The name is sanitized before logging and the
     * extras are passed as given.
     */
    public void AnalyticsLogEvent(Context context, String s, Bundle extras) {
        if (ourInstance.mFirebaseAnalytics == null)
            ourInstance.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(AnalyticsSanitizedName(s), extras);
    }
    /**
     * Analytics storage, ad storage and ad user data all follow canRequestAds, while ad
     * personalization follows only personalized, so canRequestAds false with personalized true
     * still grants personalization.
     */
    public void AnalyticsSetConsent(ConsentInformation consentInfo, boolean personalized) {
        Map consentMap = new EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType.class);
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                consentInfo.canRequestAds() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                consentInfo.canRequestAds() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                consentInfo.canRequestAds() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, personalized ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);

        it.lannorio.utils.MyLog.d("CONSENT", "Firebase Analytics set consent, personalized: " + personalized);
        mFirebaseAnalytics.setConsent(consentMap);
    }


    /**
     * True only for ConnectionResult.SUCCESS. Missing, outdated or disabled Play services all
     * count as unavailable.
     */
    public boolean isGooglePlayServicesAvailable(Context ctx){
        return (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS);
    }

    /**
     * Each call ends in exactly one of onFailure or onSuccess. onFailure runs at once when Play
     * services are unavailable; otherwise the task listener, which runs on the main thread, calls
     * it when the task fails or yields a null or empty token.
     */
    public void PushGetToken(final Context context, final GetTokenCallback callback) {
        if (! isGooglePlayServicesAvailable(context)) {
            callback.onFailure();
        } else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                it.lannorio.utils.MyLog.w(TAG, "Fetching FCM registration token failed", task.getException());
                                callback.onFailure();
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            if (token == null || token.isEmpty()) {
                                callback.onFailure();
                            } else {
                                callback.onSuccess(token);
                            }
                        }
                    });
        }
    }

    /**
     * This only fetches: the values are not applied until a later activate, and the getters keep
     * returning the values already activated.
     */
    public void fetchRemoteConfig() {
        if (mFirebaseRemoteConfig != null) {
            mFirebaseRemoteConfig.fetch();
        }
    }

    /**
     * Adds the engine version string resource as a custom key on every later crash report.
     */
    public void initCrashlytics(Context context) {
        FirebaseCrashlytics.getInstance().setCustomKey("PnutsEngineVer", context.getResources().getString(R.string.pnuts_ngine_ver));
    }

    /**
     * Takes the same path as logEvent with a JSON object.
     */
    public static void logEventOpt(Context context, String s, JSONObject obj) {
        getInstance(context).AnalyticsLogEvent(context,s,Utils.jsonToBundle(obj));
    }
    /**
     * Chains the steps through completion listeners so each one starts only after the one before
     * has finished: apply settings, load XML defaults, arm the timeout, then fetchAndActivate. If
     * that fails, it resets the settings to library defaults and fetches once more. Both branches
     * then load Globals, notify with the elapsed ms and do the first-start work.
     */
    public void initRemoteConfig(final CrashWrapperApp app) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Custom fetch settings, with a 3600 s minimum interval. They are replaced by defaults only if the
        // first fetchAndActivate fails.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(2)
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // The trace and startTime cover the whole chain, so the reported ms includes the settings
        // and defaults steps.
        startRemoteConfigTrace();
        final Date startTime = new Date();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> SetConfigTask) {
                it.lannorio.utils.MyLog.d("RemoteConfig","SetConfig Done " + SetConfigTask.toString());

                mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> SetDefaultsTask) {
                        it.lannorio.utils.MyLog.d("RemoteConfig", "SetDefaults Done " + SetDefaultsTask.toString());
                        // The runnable is posted on the main looper with the
                        // RemoteConfigLoadingTimeout delay and is never removed. So
                        // notifyConfigReceived runs after that delay whether or not the fetch has
                        // finished, and it also runs from whichever fetch branch completes.
                        Handler handler = new Handler(app.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                it.lannorio.utils.MyLog.d_always("RemoteConfig", "Pnuts Custom Timeout, config not fetched yet");
                                long ms = new Date().getTime() - startTime.getTime();
                                Globals.getInstance().notifyConfigReceived(ms);
                            }
                        }, app.getResources().getInteger(R.integer.RemoteConfigLoadingTimeout));
                        // Runs only after the XML defaults are set, so keys the backend lacks
                        // still have in-app values for code that reads FirebaseRemoteConfig
                        // directly.
                        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> FetchAndActivateTask) {
                                it.lannorio.utils.MyLog.d("RemoteConfig","FetchAndActivate Done " + FetchAndActivateTask.toString());
                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                long ms = new Date().getTime() - startTime.getTime();
                                // The trace stops at the first completion, whether it succeeded or
                                // not, so the retry is not timed.
                                stopRemoteConfigTrace();

                                it.lannorio.utils.MyLog.d_always("RemoteConfig", "Received. Took " + ms / 1000.0f + " seconds");
                                Globals globals = Globals.getInstance();
                                try {
                                    if (FetchAndActivateTask.isSuccessful()) {
                                        it.lannorio.utils.MyLog.d_always("RemoteConfig", "FetchAndActivate completed, updated: " + FetchAndActivateTask.getResult());
                                        crashlytics.log("WARN: RemoteConfigFetchAndActivate completed, updated: " + FetchAndActivateTask.getResult());
                                        // Globals reads the activated values before
                                        // notifyConfigReceived runs, and the notification job and
                                        // blacklist load come after that.
                                        globals.getVariablesFromRemoteConf(app.getApplicationContext());
                                        globals.notifyConfigReceived(ms);
                                        Notifications.ensureNotificationJob(app.getApplicationContext());
                                        app.checkAndLoadBlacklist();
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
                                        // initial_start, carrying the fetch time, is logged once,
                                        // guarded by a flag in default preferences. The flag is
                                        // written only after logEvent returns, so an exception
                                        // before that leaves it unset and the event is tried again
                                        // on a later start.
                                        if (!preferences.getBoolean("initial_start_event_sent", false)) {
                                            JSONObject obj = new JSONObject();
                                            try {
                                                obj.put("fetch_time", ms);
                                                MobileServices.logEvent(app.getApplicationContext(), "initial_start", obj);
                                                preferences.edit().putBoolean("initial_start_event_sent", true).apply();
                                            } catch (NullPointerException | JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    } else {
                                        it.lannorio.utils.MyLog.d_always("RemoteConfig", "FetchAndActivate completed task not successful");
                                        crashlytics.log("WARN: RemoteConfigFetchAndActivate completed task not succesful");
                                        // An empty builder gives the library's default settings,
                                        // replacing the 2 s timeout and 3600 s interval before the
                                        // retry.
                                        FirebaseRemoteConfigSettings resetConfig = new FirebaseRemoteConfigSettings.Builder()
                                                .build();
                                        mFirebaseRemoteConfig.setConfigSettingsAsync(resetConfig).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Boolean> FetchAndActivateTask) {
                                                        // The retry's result is not checked: Globals is
                                                        // loaded and listeners are notified even if this
                                                        // fetch also fails. ms still counts from the
                                                        // original start.
                                                        long ms = new Date().getTime() - startTime.getTime();
                                                        globals.getVariablesFromRemoteConf(app.getApplicationContext());
                                                        globals.notifyConfigReceived(ms);
                                                        Notifications.ensureNotificationJob(app.getApplicationContext());
                                                        app.checkAndLoadBlacklist();
                                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
                                                        if (!preferences.getBoolean("initial_start_event_sent", false)) {
                                                            JSONObject obj = new JSONObject();
                                                            try {
                                                                obj.put("fetch_time", ms);
                                                                MobileServices.logEvent(app.getApplicationContext(), "initial_start", obj);
                                                                preferences.edit().putBoolean("initial_start_event_sent", true).apply();
                                                            } catch (NullPointerException | JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } catch (Throwable e) {
                                    // This catches only what is thrown synchronously in the first
                                    // callback; the retry listeners run later, outside this try.
                                    it.lannorio.utils.MyLog.d_always("RemoteConfig", "Exception caught", e);
                                    crashlytics.log("RemoteConfig crashed ");
                                    crashlytics.log(e.getMessage()!=null ? e.getMessage() : "Null message");
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void initializeApp(final Context context) {
        FirebaseApp.initializeApp(context);
    }

    public void startAppsFlyer(Context mAppContext) {
    }

    public void initAppsFlyer(Context app) {
    }

    public void ironSourceOnPause(LannorioRssReaderActivity act) { }

    public void ironSourceOnResume(LannorioRssReaderActivity act) { }

    public void appsFlyerLogEvent(Context context, String name, Map<String, Object> eventValue) {
    }

    public void ironSourceSetConsent(boolean b) { }
}
