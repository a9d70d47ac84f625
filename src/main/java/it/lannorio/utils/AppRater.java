package it.lannorio.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import it.lannorio.newsengine.R;

/**
 * Counts the app's launches and the days since the first one, and asks the user to rate the app
 * once both thresholds are reached, until the user rates it or declines.
 */
public class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    /**
     * 24 * 60 * 60 * 1000 ms.
     */
    private static final long ONE_DAY_IN_MILLIS = 86400000L;

    /**
     * Call once per start of the main screen: counts the launch and shows the dialog when due.
     */
    public static void app_launched(Context context, String appName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The count goes up on every call, even after the user declined, and is stored whether or
        // not the dialog shows.
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);

        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        // 0 means no first launch is stored yet, so the first call records the current time.
        if (firstLaunch == 0) {
            firstLaunch = now;
            editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        // The stored values are not read back here; the local ones are used. With the thresholds 7
        // and 3, the dialog shows from the 7th launch on, once 3 days (259200000 ms) have passed.
        // It shows again on every launch until a button stores a choice, since a dismissal without
        // a button stores nothing.
        if (!prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false) && launchCount >= LAUNCHES_UNTIL_PROMPT
                && now >= firstLaunch + DAYS_UNTIL_PROMPT * ONE_DAY_IN_MILLIS) {
            showRateDialog(context, appName, prefs);
        }
    }

    /**
     * The launches counted so far (0 before the first app_launched).
     */
    public static long get_launch_count(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_LAUNCH_COUNT, 0);
    }

    /**
     * Rate opens the store page and never asks again; later asks again after DAYS_UNTIL_PROMPT
     * days; no never asks again.
     */
    private static void showRateDialog(final Context context, String appName, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_dialog_title, appName))
                .setMessage(context.getString(R.string.rate_dialog_message, appName))
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so it holds whichever
                        // link opens.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        String packageName = context.getPackageName();
                        try {
                            // The market: link is tried first. The https page is used when nothing
                            // handles market: links.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the date is reset. The count is already past its threshold, so the
                        // next ask comes DAYS_UNTIL_PROMPT days after this tap.
                        prefs.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
