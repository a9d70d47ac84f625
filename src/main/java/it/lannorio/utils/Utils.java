/*
 * Gathers static helpers used across the program. They cover remote-config lookups with resource
 * fallbacks, HTTP GET and POST with mirror failover, WebView and disk cache clearing on a day
 * schedule, Bundle, Intent and JSON conversion and printing, intents for links, apps and email,
 * and background article statistics. The class keeps no state of its own: shared state lives in
 * SharedPreferences (the WVCacheClean and lastDBDeleteTime keys) and in Globals, which supplies
 * the HTTP clients, the mirror list and the stats URL. checkCacheNeedsToBeCleared decides when a
 * clear is due, and WVCacheCookiesDelete performs it and restamps the time. getURLFromMirrors
 * funnels its fetches through the timed getURL, and the sendStats overloads narrow down to the one
 * that builds and posts the JSON.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.lannorio.ApiUtils;
import it.lannorio.MobileServices;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.globals.Globals;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.R;
import it.lannorio.notifications.Tokens;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; nothing here is meant to be instantiated or to hold per-object state.
 */
public class Utils {
    /**
     * One-letter codes for where an article image is placed relative to its text.
     */
    public final static String IMAGE_POSITION_LEFT = "L";
    public final static String IMAGE_POSITION_RIGHT = "R";
    public final static String IMAGE_POSITION_TOP = "T";

    /**
     * Each RESULT_PREFERENCE_ value is a distinct single bit, so several can be OR-ed into one
     * result and tested one at a time with isSet; a new flag must take a bit none of these uses.
     */
    public final static int RESULT_PREFERENCE_RECREATE_UI = 0b10000;
    public final static int RESULT_PREFERENCE_FEEDS_RELOAD = 0b100;
    public final static int RESULT_PREFERENCE_FONTS_CHANGE = 0b100000;
    public final static int RESULT_PREFERENCE_PREFS_RELOAD = 0b10;
    public final static int RESULT_PREFERENCE_ADS_RELOAD = 0b1000;
    public final static int RESULT_PREFERENCE_NOTIFICATIONS = 0b1000000;

    /**
     * Content type of the JSON body posted by sendStats.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A remote value of 0 counts as "not set". For param "refresh", it then falls back to the
     * integer resource named RemoteConfigDefault_refresh, and it still returns 0 if that resource
     * does not exist.
     */
    public static long RemoteConfig_GetLong(Context mContext, String param) {
        long res = MobileServices.RemoteConfig_GetLong(mContext, param);
        // 0 is also the only signal for absence, so a remote value deliberately set to 0 is
        // replaced by the resource default whenever one exists.
        if (0 == res) {
            MyLog.d("RemoteConfig", "Get Long " + param + " getting from appconfig xml");

            Resources res_resources = mContext.getResources();
            if (res_resources != null) {
                // getIdentifier returns 0 when no resource of that name and type exists, which is
                // why 0 is checked before reading.
                int integerId = res_resources.getIdentifier("RemoteConfigDefault_" + param, "integer", mContext.getPackageName());
                if (0 != integerId)
                    res = res_resources.getInteger(integerId);
            }
        }
        MyLog.d("RemoteConfig", "Get Long " + param + ": " + res);
        return res;
    }

    /**
     * Same fallback as RemoteConfig_GetLong, but for strings: an empty remote string triggers the
     * lookup of the string resource RemoteConfigDefault_<param>.
     */
    public static String RemoteConfig_GetString(Context mContext, String param) {
        String res = MobileServices.RemoteConfig_GetString(mContext, param);
        // Comparing from the literal side keeps a null result from throwing; a null is returned
        // unchanged rather than looked up.
        if ("".equals(res)) {
            MyLog.d("RemoteConfig", "Get String " + param + " getting from appconfig xml");

            Resources res_resources = mContext.getResources();
            if (res_resources != null) {
                int stringId = res_resources.getIdentifier("RemoteConfigDefault_" + param, "string", mContext.getPackageName());
                if (0 != stringId)
                    res = mContext.getString(stringId);
            }
        }
        MyLog.d("RemoteConfig", "Get String " + param + ": " + res);
        return res;
    }

    /**
     * Runs the clearing 200 ms later on a Handler bound to the calling thread's Looper, so it must
     * be called from a thread that has one, normally the UI thread that owns the WebView.
     */
    public static void WVCacheCookiesDelete(SharedPreferences sp, Context c, WebView webView) {
        final WebView wv = webView;
        final SharedPreferences mSharedPreferences = sp;
        final Context mContext = c;
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clear cache & cookies
                wv.clearCache(true);
                // clearCache(true) also drops files on disk, not just in memory; history is
                // cleared separately.
                wv.clearHistory();

                CookieManager cookieManager;
                cookieManager = CookieManager.getInstance();
                // A null callback means completion is not awaited; flush then writes the cookie
                // store's current state to persistent storage.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();

                // Restamping here is what restarts the interval that checkCacheNeedsToBeCleared
                // measures.
                mSharedPreferences.edit().putLong("lastDBDeleteTime", System.currentTimeMillis()).apply();
            }
        }, 200);
    }

    /**
     * Arrays are printed element by element through Arrays.toString instead of as object
     * identities, and nested Bundles recurse. For example, key a holding int[]{1,2} gives
     * Bundle[a=[1, 2]], and a null bundle gives Bundle[null].
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");

        if (bundle == null) {
            out.append("null");
        } else {
            boolean first = true;
            // first suppresses the separator before the first entry, so entries are joined by ", "
            // with no leading or trailing comma.
            for (final String key : bundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }

                out.append(key).append('=');

                Object o = bundle.get(key);

                if (o instanceof int[]) {
                    out.append(Arrays.toString((int[]) o));
                } else if (o instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) o));
                } else if (o instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) o));
                } else if (o instanceof short[]) {
                    out.append(Arrays.toString((short[]) o));
                } else if (o instanceof long[]) {
                    out.append(Arrays.toString((long[]) o));
                } else if (o instanceof float[]) {
                    out.append(Arrays.toString((float[]) o));
                } else if (o instanceof double[]) {
                    out.append(Arrays.toString((double[]) o));
                } else if (o instanceof String[]) {
                    out.append(Arrays.toString((String[]) o));
                } else if (o instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) o));
                } else if (o instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) o));
                } else if (o instanceof Bundle) {
                    out.append(bundleToString((Bundle) o));
                } else {
                    out.append(o);
                }

                first = false;
            }
        }

        out.append("]");
        return out.toString();
    }

    /**
     * The WVCacheClean preference holds a day count as a string. 0 disables clearing, and a
     * non-numeric value makes parseInt throw NumberFormatException.
     */
    public static void checkCacheNeedsToBeCleared(SharedPreferences mSharedPreferences, Context mContext, WebView webView) {
        String WVCacheCleanS = mSharedPreferences.getString("WVCacheClean", "3");
        int WVCacheCleanI = Integer.parseInt(WVCacheCleanS != null ? WVCacheCleanS : "3");
        if (WVCacheCleanI == 0) {
            // cache clearing disabled
            return;
        }

        long lastDBDeleteTime = mSharedPreferences.getLong("lastDBDeleteTime", 0);
        // First run: there is nothing to compare against yet, so it only records the current time
        // and clears nothing.
        if (lastDBDeleteTime == 0) {
            mSharedPreferences.edit().putLong("lastDBDeleteTime", System.currentTimeMillis()).apply();
        } else if (lastDBDeleteTime + (WVCacheCleanI * DateUtils.DAY_IN_MILLIS) < System.currentTimeMillis()) {
            // last clearing is older than WVCacheClean days
            WVCacheCookiesDelete(mSharedPreferences, mContext, webView);
        }
    }

    /**
     * Only the app's internal cache directory is scanned; the count of deleted entries from
     * clearCacheFolder is discarded.
     */
    public static void clearCache(Context context, int numDays) {
        File cacheDir = context.getCacheDir();
        Utils.clearCacheFolder(cacheDir, numDays);
    }

    /**
     * Depth-first: a subdirectory is emptied of old entries before its own age is tested.
     * File.delete fails on a non-empty directory, so a directory is removed only when everything
     * in it went and it is itself older than the cutoff.
     */
    public static int clearCacheFolder(File dir, int numDays) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // listFiles returns null for an unreadable directory. The resulting exception,
                // like any other, is caught below and ends the scan with the count so far.
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        // The returned count includes files and directories deleted at every depth
                        // below.
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    // The cutoff is now minus numDays days in milliseconds. With numDays 0, every
                    // entry modified before this moment qualifies.
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return deletedFiles;
    }

    /**
     * Arrays.copyOf keeps the runtime component type of a, so the result can be cast back to T[].
     * With a of length 2 and b of length 3, b lands at indices 2 to 4 of a length-5 array. A null
     * argument throws NullPointerException.
     */
    public static <T> T[] concat(T[] a, T[] b) {
        final int alen = a.length;
        final int blen = b.length;

        final T[] result = Arrays.copyOf(a, alen + blen);
        System.arraycopy(b, 0, result, alen, blen);

        return result;
    }

    public static int getColorFromAttribute(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        final boolean resolveRefs = true;
        Resources.Theme theme = context.getTheme();
        // The boolean result is not checked. If the attribute does not resolve, the fresh
        // TypedValue's data, 0, is returned; with resolveRefs true, a reference to a color
        // resource is followed to the final value.
        theme.resolveAttribute(attr, typedValue, resolveRefs);
        return typedValue.data;
    }

    /**
     * Only URLs on the listed hosts are rewritten; all others come back unchanged, and a null url
     * throws.
     */
    public static String getImageUrl(String url, int imageWidth) {
        if (url.contains(".nyb.netdna-cdn.com") || url.contains(".netdna-ssl.com") || url.contains(".appspot.com") ||
                url.contains(".r.worldssl.net") || url.contains("r.cdnsun.net") || url.contains("gbal.appserver.example")) {
            if (url.contains("$")) {
                int indDollar = url.indexOf("$");
                url = url.substring(0, indDollar) + imageWidth + "/" + url.substring(indDollar + 1);
            } else {
                url += "&size=" + imageWidth;
            }
        }
        return url;
    }

    /**
     * An attr of 0 short-circuits to 0 without touching the theme; an attribute the theme cannot
     * resolve throws Resources.NotFoundException instead of returning 0.
     */
    public static int getResIdFromAttribute(final Activity activity, final int attr) {
        if (attr == 0)
            return 0;
        final TypedValue typedValue = new TypedValue();
        if (!activity.getTheme().resolveAttribute(attr, typedValue, true))
            throw new Resources.NotFoundException();
        return typedValue.resourceId;
    }

    /**
     * Uses a 5,000 ms timeout (5 × SECOND_IN_MILLIS) and delegates to the three-argument getURL.
     */
    public static String getURL(Context context, String link) throws IOException {
        // read from server
        return getURL(context, link, DateUtils.SECOND_IN_MILLIS * 5);
    }

    /**
     * Full http or https links are fetched once, directly. Anything else is a path tried against
     * each mirror in SERVERS_ARRAY order, and the first success is returned.
     */
    public static String getURLFromMirrors(final Context context, String path) throws URISyntaxException, IOException {
        MyLog.d("Get URL Mirrors", path);
        if (path.startsWith("http")) {
            return getURL(context, path);
        } else {
            // A bare name gets the /f/ prefix, so "feeds.json" becomes "/f/feeds.json"; a path
            // starting with "/" is used as given.
            if (!path.startsWith("/"))
                path = "/f/" + path;
            // otherwise it's a file on our own mirror servers
            String[] SERVERS_ARRAY = Globals.getInstance().getSERVERS_ARRAY();
            for (int i = 0; i < SERVERS_ARRAY.length; i++) {
                String server = SERVERS_ARRAY[i];
                try {
                    String link = server + path;
                    MyLog.d("Get URL Mirrors", "site " + i + " trying : " + link);
                    // the last mirror gets a longer timeout
                    if (i == SERVERS_ARRAY.length - 1)
                        return getURL(context, link, 15000);
                    else
                        return getURL(context, link);
                } catch (Exception exc) {
                    MyLog.d("Get URL Mirrors", exc.getMessage());
                }
            }
            // Reached when every mirror failed or the list is empty; the exception carries no
            // message, and details exist only in the debug log above.
            throw new IOException();
        }
    }

    /**
     * Null-in gives null-out. Otherwise it appends the extras, printed by bundleToString, because
     * Intent.toString does not show their contents.
     */
    public static String intentToString(Intent intent) {
        if (intent == null)
            return null;
        return intent.toString() + " " + bundleToString(intent.getExtras());
    }

    /**
     * Both lists are comma-separated and matched case-insensitively. With platform "android" and
     * appId "news", an app list of "ANDROID_news,x" matches the first entry. Entries are not
     * trimmed, so " news" after a comma does not match.
     */
    public static boolean isAppPromotionEnabled(String appId, String platform, String remoteConfig_appList, String remoteConfig_platformsList) {
        String platformAppId = platform + "_" + appId;

        // An app-list match wins first; the platform list is consulted only when no app entry
        // matched, and null or empty lists are skipped.
        if (remoteConfig_appList != null && !remoteConfig_appList.isEmpty()) {
            String[] remoteConfig_appList_ARRAY = remoteConfig_appList.split(",");
            for (String app : remoteConfig_appList_ARRAY) {
                if (platformAppId.equalsIgnoreCase(app) || appId.equalsIgnoreCase(app)) {
                    // "if (id_platform) is in App list to be displayed" return true
                    return true;
                }
            }
        }
        if (remoteConfig_platformsList != null && !remoteConfig_platformsList.isEmpty()) {
            String remoteConfig_platformsList_ARRAY[] = remoteConfig_platformsList.split(",");
            for (String p : remoteConfig_platformsList_ARRAY) {
                if (p.equalsIgnoreCase(platform))
                    return true;
            }
        }
        return false;
    }


    /**
     * Returns true only when there is no active network at all; an active network that is still
     * connecting counts as available.
     */
    public static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo == null;
    }

    /**
     * Only String, Long, Integer, Float and Boolean values are copied. Doubles, nested objects,
     * arrays and JSON nulls are left out of the Bundle without notice, and a JSONException makes
     * the whole call return null.
     */
    public static Bundle jsonToBundle(JSONObject jsonObject) {
        try {
            Bundle mBundle = new Bundle();
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Object objectJson = jsonObject.get(key);
                if (objectJson instanceof String) {
                    mBundle.putString(key, (String) objectJson);
                } else if (objectJson instanceof Long) {
                    mBundle.putLong(key, (Long) objectJson);
                } else if (objectJson instanceof Integer) {
                    mBundle.putInt(key, (Integer) objectJson);
                } else if (objectJson instanceof Float) {
                    mBundle.putFloat(key, (Float) objectJson);
                } else if (objectJson instanceof Boolean) {
                    mBundle.putBoolean(key, (Boolean) objectJson);
                }
            }
            return mBundle;
        } catch (JSONException e) {
            MyLog.d_always("UTILS", "JSON ERROR", e);
            return null;
        }
    }

    /**
     * The recipient and CC go in as one-element arrays, the form these email extras take. A null
     * CC still puts the key, with a null value; message/rfc822 narrows the chooser to apps that
     * handle email.
     */
    public static Intent newEmailIntent(String to, String subject, String body, String CC) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, body); // could be null
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, CC == null ? null : new String[]{CC});
        intent.setType("message/rfc822");

        return intent;
    }

    /**
     * Copies six fields from the stored model; every other NewsItem field keeps its default, and a
     * null model gives null.
     */
    public static NewsItem newsItemFromReadItemModel(ReadItemModel rim) {
        if (rim == null) return null;
        NewsItem ni = new NewsItem();
        ni.newsfeed = rim.realmGet$Feed();
        ni.mlink = rim.realmGet$murl();
        ni.date = rim.realmGet$PubDate();
        ni.img = rim.realmGet$Img();
        ni.link = rim.realmGet$url();
        ni.title = rim.realmGet$Title();

        return ni;
    }

    /**
     * Nothing checks that some app can view the URL; startActivity throws
     * ActivityNotFoundException when none can.
     */
    public static void openExternalUrl(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * A valid URL is opened in a viewer. Any other string is taken as a package name: the app is
     * launched if installed, and its store page is opened otherwise.
     */
    public static void openThirdPartyLinkOrApp(Context context, String link) {
        if (URLUtil.isValidUrl(link)) {
            Uri webpage = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // If no activity resolves, the method returns without starting anything or telling the
            // user.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, context.getString(R.string.errorActivityNotFoundMessage, Uri.parse(link)), Toast.LENGTH_SHORT).show();
                }
            }
        } else { // no url -> could be a package name
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(link);
            if (intent == null) {
                // app not installed: open its store page
                intent = new Intent(Intent.ACTION_VIEW);
                String startMarket = "market://details?id=";
                try {
                    // getPackageInfo throws when the store app is absent, and that switches the
                    // link to the web store page.
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                } catch (Exception pnfe) {
                    startMarket = "https://play.google.com/store/apps/details?id=";
                }
                // The referrer parameter is percent-encoded, so the store sees
                // utm_medium=inappCross&utm_source=<app name> as one value.
                intent.setData(Uri.parse(startMarket + link + "&referrer=utm_medium%3DinappCross%26utm_source%3D" + context.getString(R.string.app_name)));
            }
            context.startActivity(intent);
        }
    }

    /**
     * Posts params as a form body and returns normally only on HTTP 200; any other status, even
     * another 2xx, throws IOException. A malformed URL throws IllegalArgumentException rather than
     * IOException.
     */
    public static void post(String url1, Map<String, String> params) throws IOException {
        URL url;
        try {
            url = new URL(url1);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url1);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            // Keys and values are appended as given, joined by = and &, with & only between
            // entries; an empty map posts an empty body.
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        MyLog.i("UTILS", "Posting '" + body + "' to " + url);
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Fixed-length mode needs the exact byte count before the stream opens, which is why
            // the body is fully built and converted to bytes first.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // If response is not success
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds a support email and, when the enableLogCatinSupportEmail resource is true, attaches a
     * gzipped dump of the log. A missing resource is treated as false.
     */
    public static void sendFeedbackEmail(Context mainActivity) {
        boolean enableLogCatinSupportEmail = false;
        try {
            enableLogCatinSupportEmail = mainActivity.getResources().getBoolean(R.bool.enableLogCatinSupportEmail);
        } catch (Exception e) {
        }
        File file = null;
        if (enableLogCatinSupportEmail) {
            // zip the logcat.txt file to a new logcat.txt.gz
            file = new File(mainActivity.getExternalCacheDir().getAbsolutePath(), "logcat.txt");
            try {
                // "-d" dumps the current log to the file and exits; waitFor keeps the gzip step
                // from reading a half-written file.
                Runtime.getRuntime().exec("logcat -d -f" + file.getAbsolutePath()).waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final File zipFile = new File(mainActivity.getExternalCacheDir().getAbsolutePath(), "logcat.txt.gz");
            byte[] buffer = new byte[1024];

            try {
                GZIPOutputStream gzos =
                        new GZIPOutputStream(new FileOutputStream(zipFile));

                FileInputStream in =
                        new FileInputStream(file);

                int len;
                while ((len = in.read(buffer)) > 0) {
                    gzos.write(buffer, 0, len);
                }

                in.close();

                gzos.finish();
                gzos.close();

                // The attachment is switched to the .gz file only after compression finished; if
                // it fails, the plain logcat.txt is attached instead.
                file = zipFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The subject is read from the app's label resource; if the package lookup fails, the
        // email goes out with no subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@newsapp.example"});
        try {
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact form for " + mainActivity.getString(mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (enableLogCatinSupportEmail)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        JSONObject jsonResult = new JSONObject();
        try {
            // Logs the click before the chooser opens; the event carries an empty JSON object.
            MobileServices.logEvent(mainActivity, "feedback:clicked", jsonResult);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // From API 22 the chooser takes an IntentSender, so the chosen app is reported by
        // broadcasting SHARE_ACTION with eventName "feedback:sent"; older versions show a plain
        // chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            String actionMailSent = "it.lannorio.share.SHARE_ACTION";
            Intent intent2 = new Intent(actionMailSent);
            intent2.putExtra("eventName", "feedback:sent");
            PendingIntent pendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Mutable, so the chooser can add the chosen app; updated, so this eventName
                // replaces that of an earlier share.
                pendingIntent = PendingIntent.getBroadcast(mainActivity, 0, intent2, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(mainActivity, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Intent chooser = Intent.createChooser(intent, mainActivity.getString(R.string.mail_sender_list_title), pendingIntent.getIntentSender());
            mainActivity.startActivity(chooser);
        } else {
            mainActivity.startActivity(Intent.createChooser(intent, mainActivity.getString(R.string.mail_sender_list_title)));
        }
    }

    /**
     * Unpacks the item into the long overload; a null item throws NullPointerException.
     */
    public static void sendStats(Context context, String action, NewsItem ni) {
        sendStats(context, action, ni.link, ni.img, ni.mlink, ni.newsfeed, ni.nfname, ni.title, ni.date);
    }

    /**
     * Sets Accept-Encoding itself, so OkHttp does not decompress on its own, and a gzip
     * Content-Encoding is unwrapped here. The body is decoded as UTF-8 whatever the status code,
     * which is only logged.
     */
    public static String getURL(Context context, String link, long timeout) throws IOException {
        // read from server
        OkHttpClient httpClient = Globals.getInstance().getHttpclient(context, timeout);
        Request request = new Request.Builder()
                .addHeader("Accept-Encoding", "gzip")
                .url(link)
                .build();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        String contentEncoded = response.header("Content-Encoding");
        InputStream is = response.body().byteStream();
        if (contentEncoded != null) {
            if (contentEncoded.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
        }
        StringBuilder sb = new StringBuilder(16 * 1024);
        try {
            final int BUFFER_SIZE = 1024;
            Reader inputStreamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
            int n;
            char[] buffer = new char[BUFFER_SIZE];
            // Reads 1,024 chars at a time until read returns -1; a 0-length read just loops again.
            do {
                n = inputStreamReader.read(buffer, 0, buffer.length);
                if (n > 0) {
                    sb.append(buffer, 0, n);
                }
            } while (n >= 0);
        } finally {
            // Closing the body in finally frees the connection even when decoding throws.
            response.body().close();
        }

        MyLog.d("GetURL", "got " + response.code() + " size " + sb.length() + " for " + link);
        for (int i = 0; i < response.headers().size(); i++) {
            String name = response.headers().name(i);
            MyLog.d("GetURL", name + ": " + response.headers().get(name));
        }

        return sb.toString();
    }

    /**
     * A null date becomes 0, which the final overload treats as "no date" and leaves out of the
     * JSON.
     */
    public static void sendStats(Context context, String action, String articleUrl, String articleImg, String mlink, String feed, String nfname, CharSequence title, Date articleDate) {
        sendStats(context, action, articleUrl, articleImg, mlink, feed, nfname, title, (articleDate != null ? articleDate.getTime() : 0));
    }

    /**
     * Sends nothing when the stats URL is missing or does not start with http. Otherwise it posts
     * the JSON to <statsUrl>/as in the background, so the caller never waits or sees errors.
     */
    public static void sendStats(Context context, String action, String articleUrl, String articleImg, String mlink, String feed, String nfname, CharSequence title, long articleTimestampMillis) {
        String baseUrl = Globals.getInstance().getStatsUrl();
        if (baseUrl == null) return;
        if (!baseUrl.startsWith("http")) return;
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("link", articleUrl);
            json.put("app", context.getPackageName());
            // Optional fields are added only when non-null, and date only when positive, so absent
            // values are left out of the JSON instead of being sent as null.
            if (articleImg != null)
                json.put("img", articleImg);
            if (mlink != null)
                json.put("mlink", mlink);
            if (feed != null)
                json.put("newsfeed", feed);
            if (nfname != null)
                json.put("nfname", nfname);
            if (title != null)
                json.put("title", title);
            if (articleTimestampMillis > 0)
                json.put("date", articleTimestampMillis);
            SharedPreferences sharedPreferences_here = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String PUSH_token = sharedPreferences_here.getString(Tokens.PUSH_TOKEN, null);
            // The push token, stored under Tokens.PUSH_TOKEN, is attached only when non-empty, and
            // src marks its origin.
            if (PUSH_token != null && !PUSH_token.isEmpty()) {
                json.put("token", PUSH_token);
                json.put("src", "FCM");
            }
            OkHttpClient httpClient = Globals.getInstance().getHttpclient(context);
            Request request = new Request.Builder()
                    .url(baseUrl + "/as")
                    .post(ApiUtils.RequestBodyCreate(json.toString(),
                            JSON))
                    .build();
            Call c = httpClient.newCall(request);
            // enqueue runs the call on OkHttp's worker threads; both callbacks run there, not on
            // the caller's thread.
            FirebasePerfOkHttpClient.enqueue(c, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // silent
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // response is ignored, only closed to free the connection
                    response.close();
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * True if any bit of what is set in i. For i = FEEDS_RELOAD | RECREATE_UI (0b10100) and what =
     * FEEDS_RELOAD (0b100), i & what is 0b100 and the result is true.
     */
    public static boolean isSet(int i, int what) {
        return ((i & what) > 0);
    }
}
