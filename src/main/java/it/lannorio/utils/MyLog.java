/*
 * Static wrappers around android.util.Log that put a fixed prefix before each caller's sub-tag.
 * Every level has a plain method, which logs only when the build's DEBUG_MODE flag is true, and an
 * _always variant that logs no matter what. Only the two-argument debug methods also add a
 * timestamp to the tag.
 */
package it.lannorio.utils;

import android.util.Log;

import it.lannorio.newsengine.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLog {

    /**
     * The trailing space separates the prefix from the sub-tag, so sub-tag "Feed" gives the tag
     * "LANNORIO Feed".
     */
    public static final String myTag= "LANNORIO ";

    /**
     * Comes from the build configuration and is fixed for the process; every method without the
     * _always suffix checks it before logging.
     */
    public final static boolean debug = BuildConfig.DEBUG_MODE;

    public static void d( String subTag, String vString )
    {
        if (debug) {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. The timestamp
            // is prefixed to the tag, not the message, giving e.g. "2024-01-01 10:00:00 LANNORIO
            // Feed".
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
            Log.d(timestamp + " " + myTag + subTag, vString);
        }
    }

    public static void d_always( String subTag, String vString )
    {
        // Builds the same timestamped tag as d, but logs even when debug is false.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
            Log.d(timestamp + " " + myTag + subTag, vString);
    }

    public static void e( String subTag, String vString )
    {
        if (debug) Log.e(myTag + subTag, vString);
    }

    public static void e_always( String subTag, String vString )
    {
        Log.e(myTag + subTag, vString);
    }

    public static void i( String subTag, String vString )
    {
        if (debug) Log.i(myTag + subTag, vString);
    }

    public static void i_always( String subTag, String vString )
    {
        Log.i(myTag + subTag, vString);
    }

    public static void w( String subTag, String vString )
    {
        if (debug) Log.w(myTag + subTag, vString);
    }

    public static void w_always( String subTag, String vString )
    {
        Log.w(myTag + subTag, vString);
    }

    /**
     * The Throwable overloads pass the exception to Log, which appends its stack trace; their tags
     * carry no timestamp.
     */
    public static void e( String subTag, String vString, Throwable throwable )
    {
        if (debug) Log.e(myTag + subTag, vString, throwable);
    }

    public static void e_always( String subTag, String vString, Throwable throwable )
    {
        Log.e(myTag + subTag, vString, throwable);
    }

    public static void w( String subTag, String vString, Throwable throwable )
    {
        if (debug) Log.w(myTag + subTag, vString, throwable);
    }

    public static void w_always( String subTag, String vString, Throwable throwable )
    {
        Log.w(myTag + subTag, vString, throwable);
    }

    /**
     * Unlike the two-argument d, this overload leaves the timestamp out of the tag.
     */
    public static void d( String subTag, String vString, Throwable throwable )
    {
        if (debug) Log.d(myTag + subTag, vString, throwable);
    }

    public static void d_always( String subTag, String vString, Throwable throwable )
    {
        Log.d(myTag + subTag, vString, throwable);
    }
}
