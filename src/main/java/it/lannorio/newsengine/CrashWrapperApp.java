/*
 * Runs process-wide startup for the app and loads the data it needs. onCreate applies the saved
 * dark-mode setting and starts mobile services and remote config. It then initialises the time
 * formatter, the server list, Realm, attribution and crash reporting, asks Globals to load the URL
 * blacklist from a URL read from remote config, and optionally installs a default font.
 * Install-referrer data is fetched once on a background thread, kept in the default
 * SharedPreferences and replayed into analytics user properties on later launches. loadBlackList
 * is a worker task that caches the blacklist file in internal storage and downloads it again only
 * when the file is missing or its URL has changed.
 */
package it.lannorio.newsengine;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import it.lannorio.ApiUtils;
import it.lannorio.MobileServices;
import it.lannorio.globals.Globals;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import io.github.inflationx.viewpump.ViewPump;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

public class CrashWrapperApp extends Application {
    // Keys for storing install referrer data in SharedPreferences
    private static final String KEY_REFERRER = "install_referrer";
    private static final String KEY_INSTALLTIME = "install_time";

    @Override
    public void attachBaseContext(Context base) {
        // Receives base directly because the application's own base context is only set by the
        // super call below; it runs before any other startup code.
        ApiUtils.multiDexInstall(base);
        super.attachBaseContext(base);
    }

    /**
     * Reads the blacklist URL from the remote config key urls_blacklist, so it must run after
     * initRemoteConfig; onCreate keeps that order.
     */
    public void checkAndLoadBlacklist(){

        MyLog.d("RemoteConfig Blist", "check and load blist");
        // recupero il remote config
        String blist_url = Utils.RemoteConfig_GetString(this, "urls_blacklist");
        // carico la blacklist
        MyLog.d_always("RemoteConfig Blist", "check and load blist " + blist_url);
        Globals.getInstance().loadBList(this, blist_url);

    }

    /**
     * An inner rather than static class, so it can reach the application's files directory and
     * HTTP client through CrashWrapperApp.this; the private constructor means only this class can
     * create it.
     */
    public class loadBlackList extends AsyncTask<String, Void, Void> {

       private loadBlackList() {}

       @Override
       public Void doInBackground(String... blist_url) {
          // Expects the blacklist URL as the first argument; running it with no arguments throws
          // ArrayIndexOutOfBoundsException.
          String url = blist_url[0];
          // check if exists a file in internal storage
          File blist_file = new File(CrashWrapperApp.this.getFilesDir(), "blist");
          SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          try {
             // The stored URL defaults to an empty string, so a missing file or any new URL
             // triggers a download; otherwise the cached file is reused.
             if (!blist_file.exists() || (!SP.getString("LastBlackListUrl", "").equals(url)) ) {
                  // se non esiste o l'url è cambiato, scarico la blacklist
                  MyLog.i("BLIST", "Fetching blacklist: "+url);
                  Request request = new Request.Builder().url(url).build();
                  // The request runs synchronously on this worker thread through the shared
                  // Globals client, wrapped by the performance-monitoring helper.
                  Response response = FirebasePerfOkHttpClient.execute(Globals.getInstance().getHttpclient(CrashWrapperApp.this.getApplicationContext()).newCall(request));
                  BufferedSink sink = Okio.buffer(Okio.sink(blist_file));
                  ResponseBody responseBody = response.body();
                  if (responseBody != null) {
                      sink.writeAll(responseBody.source());
                      // clean up
                      sink.close();
                      // The URL is saved only after the body has been written, so a download that
                      // fails or has no body is retried on the next run; commit writes
                      // synchronously, which is acceptable off the main thread.
                      SP.edit().putString("LastBlackListUrl", url).commit();
                      responseBody.close();
                }
            }
         } catch (IOException e) {
           // A failed download is only logged, and execution falls through to read whatever file
           // is already there.
           e.printStackTrace();
         }
         // se esiste proseguo ed apro
         MyLog.i("BLIST", "Loading blacklist "+SP.getString("LastBlackListUrl", "Not downloaded yet"));
         ArrayList<String> blist = new ArrayList<String>();
          try {
            FileReader isr = new FileReader(blist_file);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String str;
            // Each line of the file becomes one entry.
            while ((str = bufferedReader.readLine()) != null) {
                blist.add(str);
            }
            bufferedReader.close();
          } catch (FileNotFoundException e) {
            // Reached when no file was ever downloaded.
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
         return null;
       }
     }


    @Override
    public void onCreate() {
      super.onCreate();

      final Context ctx = this.getApplicationContext();

      Globals g = Globals.getInstance();
        MobileServices myMobilServices;

        try {
            // Loads and initialises the AsyncTask class on the thread running onCreate; any
            // Throwable, including a missing class, is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {
            // ignored
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The dark-mode setting is read here so that setThemeAccordingToDarkMode below can use it.
        g.loadDarkModeSetting(ctx, SP);

        // initialize mobile services and remote config
        myMobilServices = MobileServices.getInstance(this);
        myMobilServices.initializeApp(ctx);
        myMobilServices.initRemoteConfig(this);
        g.setThemeAccordingToDarkMode(this, null);
        // IABTCF_gdprApplies is the IAB consent key, and -1 means it has not been written yet. Ads
        // start here only when it is exactly 0, meaning GDPR does not apply; for 1 or a missing
        // value they are not started at this point.
        int gdprApplies = SP.getInt("IABTCF_gdprApplies", -1);
        if (gdprApplies == 0) LannorioRssReaderActivity.initAds(this);

        //pretty time
        g.initPrettyTime();

        //initialize the SERVERS_ARRAY
        g.initSERVERS_ARRAY(ctx);
        //initialize realm
        g.initRealm(ctx);

        myMobilServices.initAppsFlyer(this);

        // initialize Crashlytics
        myMobilServices.initCrashlytics(ctx);

        checkAndLoadBlacklist();

        // fontText defaults to L. D keeps the system font and skips ViewPump entirely, B selects
        // the bold face, and any other value, L included, selects the regular face.
        String sTxtPrefered = SP.getString("fontText", "L");
        if ((!"D".equals(sTxtPrefered))) {
            CalligraphyConfig.Builder calligraphyBuilder = new CalligraphyConfig.Builder();
            if ("B".equals(sTxtPrefered)){
                calligraphyBuilder.setDefaultFontPath("fonts/NotoSansUI-Bold.ttf");
            }else {
                calligraphyBuilder.setDefaultFontPath("fonts/NotoSansUI-Regular.ttf");
            }
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            calligraphyBuilder.setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }

        // The presence of the key, even with an empty value, marks the referrer as already
        // fetched; an empty referrer sets no properties.
        if (SP.contains(KEY_REFERRER)) {
            String referrer = SP.getString(KEY_REFERRER, "");
            if (!referrer.isEmpty()) {
                setUserVarFromReferrer(referrer);
            // Install time is stored in seconds and defaults to 0 if it was never saved.
            long mTime = SP.getLong(KEY_INSTALLTIME, 0);
                MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "PNREF_INSTALL_TIME" , Long.toString(mTime));
            }
        } else {
            //first run: get the referrer info
            Executors.newSingleThreadExecutor().execute(() -> {
                // Runs on a new single-thread executor, off the main thread; the result arrives
                // later through the listener below.
                final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(CrashWrapperApp.this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // On a non-OK response nothing is stored, so the next launch tries again.
                        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                            MyLog.d("ReferrerUtil", "Failed to setup install referrer client");
                        } else {
                            // Connection established.
                            try {
                                // If fetching the details throws, nothing is saved and the lookup
                                // is repeated on the next launch.
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referrer = response.getInstallReferrer();

                                // Save the referrer and install time
                                SP.edit()
                                        .putString(KEY_REFERRER, referrer)
                                        .putLong(KEY_INSTALLTIME, response.getInstallBeginTimestampSeconds())
                                        .apply();

                                setUserVarFromReferrer(referrer);
                                // Set the user property "PNREF_INSTALL_TIME", as later launches do
                                MobileServices.getInstance(CrashWrapperApp.this).AnalyticsSetUserProperty(CrashWrapperApp.this, "PNREF_INSTALL_TIME",
                                        Long.toString(response.getInstallBeginTimestampSeconds()));

                                MyLog.d("ReferrerUtil", "Got time "+response.getInstallBeginTimestampSeconds()+" referrer "+referrer);
                            } catch (Exception e) {
                                MyLog.d("ReferrerUtil", "Failed to fetch referrer", e);
                            }
                        }
                        // The connection is closed after either branch, once the result has been
                        // handled.
                        referrerClient.endConnection(); // Close the connection.
                    }
                    // A lost service connection is ignored; if no referrer was stored, the next
                    // launch retries.
                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
            });
        }
    }

    public void setUserVarFromReferrer(String referrer) {
        // The referrer is a bare query string, so a placeholder host and ? are prepended to let
        // Uri parse it. Example: utm_source=news&utm_medium=cpc&x=1 sets PNREF_UTM_SOURCE to news
        // and PNREF_UTM_MEDIUM to cpc, and x is ignored.
        Uri uri = Uri.parse("https://fake.com/?"+referrer); // Add a fake domain
        // Each distinct parameter name is visited once, and getQueryParameter returns the first
        // decoded value for it.
        for (String key : uri.getQueryParameterNames()) {
            switch (key) {
                case "utm_source":
                    MobileServices.getInstance(CrashWrapperApp.this).AnalyticsSetUserProperty(CrashWrapperApp.this, "PNREF_UTM_SOURCE", uri.getQueryParameter(key));
                    break;
                case "utm_medium":
                    MobileServices.getInstance(CrashWrapperApp.this).AnalyticsSetUserProperty(CrashWrapperApp.this, "PNREF_UTM_MEDIUM", uri.getQueryParameter(key));
                    break;
                case "utm_campaign":
                    MobileServices.getInstance(CrashWrapperApp.this).AnalyticsSetUserProperty(CrashWrapperApp.this, "PNREF_UTM_CAMPAIGN", uri.getQueryParameter(key));
                    break;
                case "campaign_id":
                    MobileServices.getInstance(CrashWrapperApp.this).AnalyticsSetUserProperty(CrashWrapperApp.this, "PNREF_UTM_CAMPAIGN_ID", uri.getQueryParameter(key));
                    break;

            }
        }
    }


}
