/*
 * Builds the settings screen in onCreate, not onCreatePreferences. It seeds stored defaults,
 * inflates the general preferences and then appends feed entries in code: an optional ad-model
 * list, a feed-order entry and, when more than one country exists, add-feed and reset-feed
 * entries. Each feed entry ORs a feeds-reload flag into the host activity's prefsChanged before
 * starting another activity. The host must be a PrefsFragmentActivity. When the host carries a
 * country code, the fragment preselects a detected language and opens the language dialog.
 */
package it.lannorio.newsengine;

import android.os.Bundle;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import android.content.Intent;

import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.gcm.GcmRegistration;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.LocaleDetect.DetectedLocale;
import it.lannorio.utils.Utils;

public class MyPreferenceFragment extends PreferenceFragmentCompat
{
	/**
	 * Created in onCreate and used later by the checkbox's change listener, so it must exist
	 * before any change is made.
	 */
	GcmRegistration gcm;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// the screen is built in onCreate below
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With readAgain false, stored values are kept and defaults only fill keys not already
		// set, so the summaries bound below read real values.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_general, false);
		
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_local, false);
		    	   
		addPreferencesFromResource(R.xml.pref_general);
		
		// GCM service
		gcm = new GcmRegistration(getActivity());
		CheckBoxPreference gcmPref = (CheckBoxPreference) findPreference("GCM_ENABLED");
		if (gcmPref != null) {
			// Without GCM configured the checkbox is removed from the screen, so it never gets a
			// listener and cannot be toggled.
			if (! gcm.isGcmConfigured()) {
				getPreferenceScreen().removePreference(gcmPref);
			} else {
				// Register the listener to check if the service preference change
				gcmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// A checkbox passes a Boolean, so toString gives "true" or "false";
						// returning true lets the new value be saved.
						if (newValue.toString().equals("true"))
							gcm.setGcmPreference(true);
						else
							gcm.setGcmPreference(false);
						return true;
					}
				});
			}
		}
		
		// Now add feed settings
		PreferenceCategory feedsCat = new PreferenceCategory(getActivity());
		feedsCat.setTitle(R.string.SettingsFeeds);
		getPreferenceScreen( ).addPreference(feedsCat);
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// This cast throws ClassCastException if the fragment is hosted by any other activity.
		final PrefsFragmentActivity activity = (PrefsFragmentActivity) getActivity();
		
		// The ad-model list appears only when the canChangeAdModel resource is true; it is saved
		// under the "AdModel" key.
		if (getActivity().getResources().getBoolean(R.bool.canChangeAdModel)) {
			ListPreference adPref = new ListPreference(activity);
			adPref.setEntries(R.array.AdModels);
			adPref.setEntryValues(R.array.AdModelsValues);
			adPref.setKey("AdModel");
			adPref.setTitle(R.string.SettingsAdModel);
			adPref.setSummary(R.string.SettingsAdModelDesc);
			adPref.setDefaultValue(getActivity().getResources().getString(R.string.defaultAdModel));
			getPreferenceScreen( ).addPreference(adPref);
		}
		
		Preference changeFeedOrder = new Preference(activity);
		
		changeFeedOrder.setTitle(R.string.settings_change_feed_order);
		changeFeedOrder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// OR keeps flags already set; for example, a pending ads-reload bit survives a
				// later feeds-reload.
				activity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
				// All three feed entries launch with request code 5, so results cannot be told
				// apart by code.
				startActivityForResult(new Intent(activity,FeedsOrderActivity.class), 5);
				return true;
			}
		});
		
		
		FeedSettings mSettings = new FeedSettings(activity);
		
		getPreferenceScreen().addPreference(changeFeedOrder);
		
		// With only one country, add-feed and reset-feed have nothing to choose from, so they are
		// left out.
		if (mSettings.mCountries.size() > 1) {
			Preference addFeeds = new Preference(activity);
			addFeeds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					activity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					startActivityForResult(new Intent(activity,CountryFeedListActivity.class) , 5);
					return true;
				}
			});
			addFeeds.setTitle(R.string.settings_add_feeds);
			Preference resetFeeds = new Preference(activity);
			resetFeeds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					activity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					startActivityForResult(new Intent(activity,CountrySelectActivity.class), 5);
					return true;
				}
			});
			resetFeeds.setTitle(R.string.settings_reset_feeds_to_country);
			getPreferenceScreen().addPreference(addFeeds);
			getPreferenceScreen().addPreference(resetFeeds);
		}


		activity.bindPreferenceSummaryToValue(findPreference("ImagesDownload"));
		activity.bindPreferenceSummaryToValue(findPreference("fontSize"));
		activity.bindPreferenceSummaryToValue(findPreference("wvFontSize"));
		activity.bindPreferenceSummaryToValue(findPreference("imgPosition"));
		
		// click on the language preferences if caller has set a country
		if (activity.actualCountryCode != null) {
			// Plain assignment here replaces any flags set so far, unlike the |= used by the click
			// handlers.
			activity.prefsChanged=Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
			try {
				// Walks the screen's preferences to find the language preference.
				for (int n=0; n<getPreferenceScreen().getPreferenceCount(); n++) {
					// The language dialog is opened only if langPref is actually on this screen.
					if (getPreferenceScreen().getPreference(n).equals(activity.langPref)) {

						DetectedLocale dl = LocaleDetect.autoDetectLocale(activity, activity.actualCountryCode);
						if (dl != null){
							// If no locale is detected, the stored language choice is left
							// unchanged and the dialog still opens.
							activity.langPref.setValueIndex(dl.langIndex);
						}
						// Simulates a tap on the preference to open its dialog at once.
						activity.langPref.performClick();
						break;
					}
				}	
			} catch (NullPointerException e) {
				//Do nothing
			}
		} // actualCountryCode

	}

}
