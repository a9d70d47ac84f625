package it.lannorio.feedsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Loads the feed lists for all supported countries from resources and keeps the enabled feed set
 * in default shared preferences.
 */
public class FeedSettings {

    public ArrayList<String> mCountries;
    public ArrayList<String> allFeeds;
    public HashMap<String, String[]> feedData;
    public boolean removeButton;
    public static final String EnabledFeedSetKey = "EnabledFEEDS";

    private Context mContext;

    public FeedSettings(Context context) {
        mContext = context;
        allFeeds = new ArrayList<String>();
        feedData = new HashMap<String, String[]>();
        Resources mRes = mContext.getResources();
        mCountries = new ArrayList<String>(Arrays.asList(mRes.getStringArray(R.array.supportedLanguages)));
        ArrayList<String> localesList = new ArrayList<String>(Arrays.asList(mRes.getStringArray(R.array.supportedLocalizationsFeeds)));
        // The delete button is offered only when more than one localization exists.
        if (localesList.size() > 1) {
            removeButton = true;
        } else {
            removeButton = false;
        }
        // If array-1 Countries contain also global locale and corresponding array (which is not assigned to
        // any Country), remove them now
        if (mCountries.size() > 1) {
            // Both lists drop element 0 together so index i still pairs a country with its feed
            // array.
            mCountries.remove(0);
            localesList.remove(0);
        }
        // Iterate all possible localizations, and collect their feeds in a single list
        for (int i = 0; i < mCountries.size(); i++) {
            int feedindex = mRes.getIdentifier(localesList.get(i), "array", mContext.getPackageName());
            // A missing array resource gives identifier 0 and is skipped.
            if (feedindex == 0)
                continue;
            String[] feedArray = mRes.getStringArray(feedindex);
            // Arrays hold triples of key followed by two data values; a trailing incomplete triple
            // is ignored, e.g. length 7 reads j=0 and j=3 only.
            for (int j = 0; j < feedArray.length - 2; j += 3) {
                allFeeds.add(feedArray[j]);
                String[] data = {feedArray[j + 1], feedArray[j + 2]};
                feedData.put(feedArray[j], data);
            }
        }
    }

    /**
     * Appends newFeed to the comma-separated enabled set unless it is already present; does
     * nothing if no set is stored yet.
     */
    public static void ensureFeedIsInEnabledSet(Context context, SharedPreferences prefs,
                                                String newFeed) {
        String oldFeedSet = prefs.getString(EnabledFeedSetKey, null);
        if (oldFeedSet == null || newFeed == null)
            return; // don't even touch this then
        String[] enFeeds = oldFeedSet.split(",");
        for (int i = 0; i < enFeeds.length; i++) {
            if (newFeed.equals(enFeeds[i]))
                return; // already there
        }
        oldFeedSet += ("," + newFeed);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(EnabledFeedSetKey, oldFeedSet);
        // An existing flag is kept as it is, so a feed the user turned off stays off.
        if (!prefs.contains(newFeed)) {
            // If the new feed has no stored flag yet, enable it
            editor.putBoolean(newFeed, true);
        }
        editor.commit();
    }

    public static void ensureFeedIsInEnabledSet(Context context, String newFeed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ensureFeedIsInEnabledSet(context, prefs, newFeed);
    }

    public static String getChosenCountry(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("ChosenCountry", null);
    }

    /**
     * Rebuilds the set without feedToRemove and deletes its flag; returns null, changing nothing,
     * if nothing was stored or if feedToRemove is the only entry left.
     */
    public static String removeFromFeedKey(Context context, String feedToRemove) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldFeedSet = prefs.getString(EnabledFeedSetKey, null);
        String newFeedSet = null;
        if (oldFeedSet == null || feedToRemove == null)
            return null; // don't even touch this then
        String[] enFeeds = oldFeedSet.split(",");
        for (int i = 0; i < enFeeds.length; i++) {
            if (!feedToRemove.equals(enFeeds[i])) {
                if (newFeedSet == null)
                    newFeedSet = enFeeds[i];
                else
                    newFeedSet += ("," + enFeeds[i]);
            }
        }
        if (newFeedSet == null)
            return null;

        prefs.edit().putString(EnabledFeedSetKey, newFeedSet).remove(feedToRemove).commit();
        return newFeedSet;
    }

    /**
     * Clears every known feed flag, then enables the default feeds of the country, falling back to
     * the array at element 0.
     */
    public void resetToDefaults(String country) {
        String[] localization, localizationCountries;
        Resources mRes = mContext.getResources();
        SharedPreferences.Editor mEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        try {
            localization = mRes.getStringArray(R.array.supportedLocalizationsFeeds);
        } catch (Resources.NotFoundException e1) {
            return;
        }
        localizationCountries = null;
        try {
            localizationCountries = mRes.getStringArray(R.array.supportedLanguagesValues);
        } catch (Resources.NotFoundException e1) {
        }

        // If array has just 1 element, assign it no matter what, because it either
        // contains "global" or just 1 country
        int index = -1;
        String[] feedData = null;
        if (localization != null && localization.length > 1) // more than one localization available
        {
            index = mCountries.indexOf(country);
            if (index >= 0) // Selected country is among the supported ones
            {
                // Element 0 of the localization array is the "global" one, so skip it
                int localizationIndex = mRes.getIdentifier(localization[index + 1], "array",
                        mContext.getPackageName());
                try {
                    feedData = mRes.getStringArray(localizationIndex);
                    if (localizationCountries.length != localization.length) {
                    }
                } catch (Resources.NotFoundException e) {
                }
            }
        }

        // Reached when the country is unknown, there is only one localization, or its array is
        // missing.
        if (feedData == null) {
            // We reserve element 0 for "global" language, which always is selected...
            int localizationIndex = mRes.getIdentifier(localization[0], "array",
                    mContext.getPackageName());
            try {
                feedData = mRes.getStringArray(localizationIndex);
            } catch (Resources.NotFoundException e) {
                return;
            }
        }
        MyLog.d("ResetToDefaults", country);
        if (feedData != null && feedData.length > 1) {
            // ready for new feed set :-)
            for (String s : allFeeds) {
                MyLog.d("ResetToDefaults", "removing " + s);
                mEditor.remove(s);
            }
            // The removals are committed before the new flags are written.
            mEditor.commit();
            String enFeeds = feedData[0];
            mEditor.putBoolean(feedData[0], true);
            // Entries come in triples; the first feed key was handled above
            for (int i = 3; i < feedData.length; i += 3) {
                MyLog.d("ResetToDefaults", "adding " + feedData[i]);
                mEditor.putBoolean(feedData[i], true);
                enFeeds += ("," + feedData[i]);
            }
            mEditor.putString(EnabledFeedSetKey, enFeeds);
            mEditor.commit();
        }
    }
}
