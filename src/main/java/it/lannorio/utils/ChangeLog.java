package it.lannorio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import it.lannorio.newsengine.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The change log in res/raw/changelog, newest version first: a line "$ 3.4.5" starts the
 * section of version 3.4.5 and a line "* text" is one change of it. getLogDialog shows the
 * versions newer than the last one shown, getFullLogDialog all of them; closing either dialog
 * stores the running version as the last one shown. With no changelog the dialogs are empty.
 */
public class ChangeLog {

    private static final String VERSION_KEY = "ChangeLogLastVersion";
    /**
     * An empty stored version means no log was ever shown. It also stands for the running version
     * when the package info or its versionName is missing.
     */
    private static final String NO_VERSION = "";

    private final Context context;
    private final SharedPreferences prefs;
    private final String lastVersion;
    private String thisVersion;

    public ChangeLog(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    public ChangeLog(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        // This is read once. firstRun and the partial log keep using this value even after a
        // dialog has stored the new version.
        this.lastVersion = prefs.getString(VERSION_KEY, NO_VERSION);
        try {
            this.thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.thisVersion = NO_VERSION;
        }
        // versionName can be null when the manifest sets none. NO_VERSION keeps the equals calls
        // from failing.
        if (this.thisVersion == null) {
            this.thisVersion = NO_VERSION;
        }
    }

    /**
     * True when the log of the running version was not shown yet (after an install or update).
     */
    public boolean firstRun() {
        // Versions are compared as strings, not ordered, so a downgrade also counts as a first
        // run.
        return !lastVersion.equals(thisVersion);
    }

    /**
     * True when no log was ever shown (after a fresh install).
     */
    public boolean firstRunEver() {
        return NO_VERSION.equals(lastVersion);
    }

    public AlertDialog getLogDialog() {
        return getDialog(false);
    }

    public AlertDialog getFullLogDialog() {
        return getDialog(true);
    }

    private AlertDialog getDialog(boolean full) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
                .setMessage(Html.fromHtml(getLog(full)))
                .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        // The version is stored on any dismissal, whether by OK, back or a tap outside, not only
        // by OK.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                prefs.edit().putString(VERSION_KEY, thisVersion).apply();
            }
        });
        return dialog;
    }

    /**
     * The log as HTML: every version (full) or those above the last shown one.
     */
    private String getLog(boolean full) {
        StringBuilder sb = new StringBuilder();
        Resources resources = context.getResources();
        // The lookup is by name, so the code builds without raw/changelog. A result of 0 means
        // there is none, and the dialog message is empty.
        int id = resources.getIdentifier("changelog", "raw", context.getPackageName());
        if (id == 0) {
            return "";
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(id), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("$")) {
                    String version = line.substring(1).trim();
                    // The file is newest first, so everything before the last shown version is
                    // newer. Example: with sections 3.4.5, 3.4.4 and 3.4.3, and 3.4.4 last shown,
                    // only 3.4.5 is listed. If the last shown version has no section, the whole
                    // log is shown.
                    if (!full && version.equals(lastVersion)) {
                        break;
                    }
                    // <br> separates sections, but none goes before the first one.
                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }
                    // The text is encoded because the result goes through Html.fromHtml, where a
                    // "<" in the log would otherwise be read as markup.
                    sb.append("<b>").append(TextUtils.htmlEncode(version)).append("</b><br>");
                } else if (line.startsWith("*")) {
                    sb.append("&#8226; ").append(TextUtils.htmlEncode(line.substring(1).trim())).append("<br>");
                } else if (line.length() > 0) {
                    sb.append(TextUtils.htmlEncode(line)).append("<br>");
                }
            }
            reader.close();
        } catch (IOException e) {
            // On a read error, whatever was read so far is still returned.
            MyLog.e("ChangeLog", "Unable to read the changelog", e);
        }
        return sb.toString();
    }
}
