/*
 * Holds process-wide static device state (the application context, user agent and screen metrics)
 * together with lazily cached lookups of carrier name, hashed IDs, network type and last known
 * location. It also declares the abstract callbacks that an ad container subclass implements.
 * Every static lookup here dereferences s_Context, so that field must be set before any of them
 * runs. The two hash helpers and the browser launcher are stateless utilities built on the same
 * context.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import com.torroza.android.interstitial.InterstitialLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class TorrozaContext {
    /**
     * Declared volatile so that a value written on one thread is seen by readers on other threads.
     */
    public static volatile String s_UserAgent;
    /**
     * Must be assigned before getOperator, getNetType, getCoordinates or lauchBrowser runs,
     * because each of them dereferences it.
     */
    public static Context s_Context;
    private static LocationManager locationManager;

    public static float s_Dip2Px;
    public static int s_LandscapeWidth;
    public static int s_LandscapeHeight;

    private static String s_Operator;

    public static String getOperator() {
        // Cached after the first non-null result, so a later change of carrier is not picked up.
        if (s_Operator == null) {
            // lookup carrier
            TelephonyManager telephonyManager = (TelephonyManager)s_Context.getSystemService(Context.TELEPHONY_SERVICE);
            s_Operator = telephonyManager.getNetworkOperatorName();
        }

        return s_Operator;
    }

    private static HashedIDs hashedIDs;

    public static String getMccmnc() {
        return getHashedIDs().mccmnc;
    }

    /**
     * Returns 0 when the Wi-Fi network is connected or connecting, and 1 in every other case,
     * including when the lookup throws.
     */
    public static int getNetType() {
        int type = 1; // default is cellular
        try {
            ConnectivityManager cm = (ConnectivityManager)s_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (ni != null) {
                    State st = ni.getState();
                    if (st == State.CONNECTED || st == State.CONNECTING) {
                        type = 0;
                    }
                }
            }
        } catch (Exception e) {
            TorrozaLog.w("Couldn't detect network type (wifi/mobile)");
            e.printStackTrace();
        }

        return type;
    }

    public abstract Activity getActivity();
    public abstract void failed();
    public abstract boolean showAd(Ad a);
    /**
     * Package-private and returns true unless a subclass overrides it.
     */
    boolean mm4rmLock(Ad a) { return true; }
    public abstract boolean mm4rmExpanded(Ad a);
    public abstract void mm4rmRestored(Ad a);
    public abstract void nudgeAdFetcher();
    public abstract boolean readyForAdFetch();
    public abstract boolean visible();
    public abstract String getPosition();
    public abstract View getView();
    public void clicked() {}
    /**
     * Returns null unless a subclass overrides it, so by default no handler is supplied.
     */
    public Handler getHandler() { return null; }
    public abstract InterstitialLayout interstitialLayout();

    public abstract void SDKAdVisible(boolean visible);

    private static HashedIDs getHashedIDs() {
        if (hashedIDs == null) {
            hashedIDs = new HashedIDs();
        }

        return hashedIDs;
    }

    /**
     * 120000 ms is two minutes, the window in which getCoordinates reuses its previous result.
     */
    public static final int CHECK_LOCATION_UPDATE_INTERVAL = 120000;
    private static Location lastLocationObtained;
    private static long timeLastLocationObtained;
    public static Location getCoordinates() {
        Location rtnLocation = null;

        // For example, a fetch at t=1,000,000 and a call at t=1,100,000 gives 1,100,000 - 120,000
        // = 980,000, which is below 1,000,000, so the cached value is returned even if it is null.
        if ((timeLastLocationObtained > (System.currentTimeMillis() - CHECK_LOCATION_UPDATE_INTERVAL)))
        {
            rtnLocation = lastLocationObtained;
        }
        else
        {
            TorrozaLog.d("getCoordinates start");
            long mostAccurateTime = Long.MIN_VALUE;
            // A bestAccuracy still at MAX_VALUE means no fix with a usable accuracy has been
            // chosen yet.
            float bestAccuracy = Float.MAX_VALUE;
            if (locationManager == null)
            {
                locationManager = (LocationManager) s_Context.getSystemService(Context.LOCATION_SERVICE);
            }

            // The list can include disabled providers, and for those getLastKnownLocation may
            // return null, which is skipped below.
            List<String> providers = locationManager.getAllProviders();
            for (String p : providers) {
                if (p.equals("gps")) {
                }
                else if (p.equals("passive")) {
                }

                Location l = locationManager.getLastKnownLocation(p);
                if (l != null) {
                    float acc = l.getAccuracy();
                    long time = l.getTime();

                    // A GPS timestamp ahead of the device clock is moved back one day (86,400,000
                    // ms) before timestamps are compared.
                    if ((time > System.currentTimeMillis()) && (p.equals("gps"))) {
                        // Shift a GPS time that lies in the future back by 24 hours.
                        time -= (24*60*60*1000); // 24 hrs -> millisecs
                    }

                    // A smaller accuracy value is a tighter fix. For example, a network fix at 50
                    // m followed by a GPS fix at 10 m leaves the GPS fix chosen.
                    if (acc < bestAccuracy) {
                        rtnLocation = l;
                        bestAccuracy = acc;
                        mostAccurateTime = time;
                        TorrozaLog.d("getCoordinates 1: " + p);
                    }
                    else if ((bestAccuracy == Float.MAX_VALUE) && (time > mostAccurateTime)) {
                        rtnLocation = l;
                        mostAccurateTime = time;
                        TorrozaLog.d("getCoordinates 2: " + p);
                    }
                }
            }

            lastLocationObtained = rtnLocation;
            // The timestamp is set even when no location was found, so a null result is also
            // reused for two minutes.
            timeLastLocationObtained = System.currentTimeMillis();
        }

        return rtnLocation;
    }

    /**
     * Returns null for null or empty input, or when MD5 is unavailable. Otherwise each of the 16
     * digest bytes is masked to 0..255 and passed to Ad.byteToHex with a reused two-char buffer.
     */
    static String md5(String string) {
        try {
            if (string == null || string.length() <= 0)
                return null;

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text could hash differently
            // under another default.
            md5.update(string.getBytes());
            byte messageDigest[] = md5.digest();
            StringBuffer h = new StringBuffer();
            char ba[] = new char[2];
            for (int i = 0; i < messageDigest.length; i++) {
                h.append(Ad.byteToHex(messageDigest[i] & 0x00ff, ba));
            }

            return h.toString();
        }
        catch (NoSuchAlgorithmException e) { e.printStackTrace(); }

        return null;
    }

    /**
     * Same scheme as md5, but over the 20-byte SHA-1 digest.
     */
    static String sha1(String string) {
        try {
            if (string == null || string.length() <= 0)
                return null;

            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(string.getBytes());
            byte messageDigest[] = sha1.digest();
            StringBuffer h = new StringBuffer();
            char ba[] = new char[2];
            for (int i = 0; i < messageDigest.length; i++) {
                h.append(Ad.byteToHex(messageDigest[i] & 0x00ff, ba));
            }

            return h.toString();
        }
        catch (NoSuchAlgorithmException e) { e.printStackTrace(); }

        return null;
    }

    /**
     * Opens the given url with a view intent.
     * @param url the url to open
     * @param c_TagLabel label used when logging a failure
     */
    public static void lauchBrowser (final String url, final String c_TagLabel) {
        // A null url is ignored without logging.
        if (url != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Required when starting an activity from a context that is not an Activity, which
            // s_Context may be.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failure such as no app handling the intent is logged as a warning and not
            // rethrown.
            try { TorrozaContext.s_Context.startActivity(browserIntent); }
            catch (Exception e) {
                TorrozaLog.w(c_TagLabel, "Launch browser: " + e.getMessage() + ":" + e.toString());
            }
        }
    }
}
