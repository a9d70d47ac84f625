package it.lannorio.newsengine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import androidx.core.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.feedsettings.FeedSettingsAdapter;
import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.gcm.GcmRegistration;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.util.List;
import java.util.Set;

/** A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/** Determines whether to always show the simplified settings UI, where settings are presented in a single list. When false, tablets 
	 * will show a more complex UI where settings are split by category and shown on the left. */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	/**
	 * Set from outside; when non-null it vetoes leaving the screen while no feed is active.
	 */
	public FeedSettingsAdapter fsa=null;
	/** this will be the return value for {@link #onBackPressed()}: 2 means images or exit confirmation changed, 8 means ad model changed and 4 means other settings such as feed order */
	int prefsChanged = 0;
	/**
	 * Country passed in the "ConfigureCountry" extra; re-read on every
	 * setupSimplePreferencesScreen call and null when the extra is absent.
	 */
	private String actualCountryCode;
	GcmRegistration gcm;
	int order = 100;
	
	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		// Runs after onCreate so the intent extras and the action bar are available; the screen is
		// built here only in simplified mode.
		setupSimplePreferencesScreen();
	}
	
	/** Shows the simplified settings UI if the device configuration dictates that a simplified, single-pane UI 
	 * should be shown. */
	private void setupSimplePreferencesScreen() {
		// Reset first so a missing extra never leaves a stale country from an earlier call.
		actualCountryCode = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			actualCountryCode = extras.getString("ConfigureCountry");
		}

		// In two-pane mode the headers and fragments build the UI instead, so nothing is added
		// here.
		if (!isSimplePreferences(this)) {
			return;
		}
		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.pref_general, false);
		PreferenceManager.setDefaultValues(getBaseContext(), R.xml.pref_local, false);
		    	   
		addPreferencesFromResource(R.xml.pref_general);

		// GCM service
		gcm = new GcmRegistration(getApplicationContext());
		CheckBoxPreference gcmPref = (CheckBoxPreference) findPreference("GCM_ENABLED");
		if (gcmPref != null) {
			if (! gcm.isGcmConfigured()) {
				getPreferenceScreen().removePreference(gcmPref);
			} else {
				// Register the listener to check if the service preference change
				gcmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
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
		PreferenceCategory feedsCat = new PreferenceCategory(this);
		feedsCat.setTitle(R.string.SettingsFeeds);
		getPreferenceScreen( ).addPreference(feedsCat);
		// The result is unused; the call only makes sure the default preferences file is loaded.
		PreferenceManager.getDefaultSharedPreferences(this);
		
		if (getResources().getBoolean(R.bool.canChangeAdModel)) {
			ListPreference adPref = new ListPreference(this);
			adPref.setEntries(R.array.AdModels);
			adPref.setEntryValues(R.array.AdModelsValues);
			adPref.setKey("AdModel");
			adPref.setTitle(R.string.SettingsAdModel);
			adPref.setSummary(R.string.SettingsAdModelDesc);
			adPref.setDefaultValue(getResources().getString(R.string.defaultAdModel));
			getPreferenceScreen( ).addPreference(adPref);
		}
		
		
		Preference changeFeedOrder = new Preference(this);
		changeFeedOrder.setTitle(R.string.settings_change_feed_order);
		changeFeedOrder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
				MyLog.d("preferences", "change feed order");
				startActivityForResult(new Intent(PrefsActivity.this,FeedsOrderActivity.class), 5);
				return true;
			}
		});

		FeedSettings mSettings = new FeedSettings(this);

		// Adding feeds and resetting to a country are offered only with more than one country.
		if (mSettings.mCountries.size() > 1) {
			Preference addFeeds = new Preference(this);
			addFeeds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					startActivityForResult(new Intent(PrefsActivity.this,CountryFeedListActivity.class), 5);
					return true;
				}
			});
			addFeeds.setTitle(R.string.settings_add_feeds);
			Preference resetFeeds = new Preference(this);
			resetFeeds.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					startActivityForResult(new Intent(PrefsActivity.this,CountrySelectActivity.class), 5);
					return true;
				}
			});
			resetFeeds.setTitle(R.string.settings_reset_feeds_to_country);
			getPreferenceScreen().addPreference(addFeeds);
			getPreferenceScreen().addPreference(resetFeeds);
		}
		// Here the feed-order entry is added last, after the country entries.
		getPreferenceScreen( ).addPreference(changeFeedOrder);

		bindPreferenceSummaryToValue(findPreference("ImagesDownload"));
		bindPreferenceSummaryToValue(findPreference("fontSize"));
		bindPreferenceSummaryToValue(findPreference("wvFontSize"));

	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/** Determines whether the settings will be shown as a two-pane UI. */
	public static boolean willGoMultiPane(Context context) {
		return isXLargeTablet(context) && !isSimplePreferences(context);
	}
	/** Helper method to determine if the device has an extra-large screen. For example, 10" tablets are extra-large. */
	private static boolean isXLargeTablet(Context context) {
		// The size bits are masked out of screenLayout and compared as an ordered value, so XLARGE
		// or any larger size counts.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** Determines whether the simplified settings UI should be shown. This is true if the code is running on a pre-Honeycomb device, if the device doesn't have an extra-large screen or if the force flag is set.*/
	private static boolean isSimplePreferences(Context context) {
		// Simplified mode wins whenever the flag is set, the platform predates Honeycomb, or the
		// screen is below extra-large; multi-pane is the exact inverse on extra-large screens.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/** A preference value change listener that updates the preference's summary to reflect its new value.*/
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			String stringValue = newValue.toString();
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				// A value not found in the entry values, such as the "defolta" fallback, clears
				// the summary instead of showing the raw value.
				preference.setSummary( (index >= 0) ? listPreference.getEntries()[index] : null);
			} else if (preference instanceof RingtonePreference) {
				// The summary is left unchanged for an empty ringtone value.
				if (TextUtils.isEmpty(stringValue)) {// Empty values correspond to 'silent' (no ringtone).
				}
				else
				{
					Ringtone ringtone = RingtoneManager.getRingtone( preference.getContext(), Uri.parse(stringValue));
					if (ringtone == null)
					{// Clear the summary if there was a lookup error.
						preference.setSummary(null);}
					else
					{// Set the summary to reflect the new ringtone
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * The listener is shared and static, so it holds no reference to any activity.
	 */
	static void bindPreferenceSummaryToValue(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		// Trigger the listener immediately with the preference's current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "defolta"));
	}

	@Override
	protected void onPause() {
		// Unregistered on pause so background changes are not counted while the screen is hidden.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {

		// Result flags are OR-ed: 2 for images or exit confirmation, 8 for the ad model, 4 for any
		// other key, so several changes combine, e.g. ImagesDownload plus AdModel gives 10.
		if (key.equals("ImagesDownload")||key.equals("ExitConfirmation"))
			prefsChanged |= Utils.RESULT_PREFERENCE_PREFS_RELOAD;
		else if(key.equals("AdModel"))
			prefsChanged |= Utils.RESULT_PREFERENCE_ADS_RELOAD;
		else
			prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
	}

	@Override
	public void onBackPressed() {
		// Leaving is blocked while no feed is active; the toast shows and the activity stays open.
		if (fsa != null && ! fsa.checkValidPreferences()) // repeat check for no active feeds
			Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
		else {
			// save setting for gcm
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			GcmRegistration gcm = new GcmRegistration(this);
			// The stored checkbox value is pushed to the registration on every exit, defaulting to
			// enabled when never set.
			if (sharedPref.getBoolean("GCM_ENABLED", true)) {
				gcm.setGcmPreference(true);
			} else {
				gcm.setGcmPreference(false);
			}
			// The OR-ed flags become the result code read by the caller.
			setResult(prefsChanged);
			super.onBackPressed();
		}
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id)
		{
			case android.R.id.home:
				// Same veto as back, and the GCM preference is applied as on back.
				if (fsa != null && ! fsa.checkValidPreferences()) // repeat check for no active feeds
					Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
				else {
					new GcmRegistration(this).setGcmPreference(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GCM_ENABLED", true));
					setResult(prefsChanged);
					NavUtils.navigateUpFromSameTask(this);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** This fragment shows general preferences only. It is used when the activity is showing a two-pane settings UI. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		  	PreferenceManager.setDefaultValues(this.getActivity().getBaseContext(), R.xml.pref_general, false);
		   
		  	addPreferencesFromResource(R.xml.pref_general);
		  	
		  	Context ctx = getActivity().getApplicationContext();
		  	GcmRegistration gcm = new GcmRegistration(ctx);
			CheckBoxPreference gcmPref = (CheckBoxPreference) findPreference("GCM_ENABLED");
			// In two-pane mode the checkbox gets no change listener; the value is applied when
			// the screen is left by back or Up.
			if (gcmPref != null && ! gcm.isGcmConfigured()) {
					getPreferenceScreen().removePreference(gcmPref);
			}
	
		  	bindPreferenceSummaryToValue(findPreference("ImagesDownload"));
		  	bindPreferenceSummaryToValue(findPreference("fontSize"));
		  	bindPreferenceSummaryToValue(findPreference("wvFontSize"));
		}
	}

	/** This fragment shows local preferences only. It is used when the activity is showing a two-pane settings UI. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static class LocalPreferenceFragment extends PreferenceFragment
	{
		String configureCountry = null;
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			 MyLog.d("Prefs local frag", "onCreate");
			 Bundle b = getArguments();
			 if (b != null) {
				 Set<String> bundleKeys = b.keySet();
				 for (String key : bundleKeys) {
					 // A null value in the arguments would throw here, since toString is called on
					 // each entry.
					 MyLog.d("Prefs local frag", "onCreate bundle "+key+" = " + b.get(key).toString());
				 }
				 if (b.getString("ConfigureCountry")!=null) {
					 configureCountry=b.getString("ConfigureCountry");
				 }
				 
			 } else {
				 MyLog.d("Prefs local frag", "bundle null");
			 }
		 
		  	PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		  	// Preferences are added in onViewCreated rather than onCreate, so they are rebuilt
		  	// each time the view is created.
		  	addPreferencesFromResource(R.xml.pref_local);
			   
			Preference changeFeedOrder = new Preference(getActivity());
		  	
			changeFeedOrder.setTitle(R.string.settings_change_feed_order);
			changeFeedOrder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// Casting at click time reads the current host, which must be a PrefsActivity.
					PrefsActivity activity = (PrefsActivity) getActivity();
					activity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					startActivityForResult(new Intent(getActivity(),FeedsOrderActivity.class), 5);
					return true;
				}
			});
			getPreferenceScreen( ).addPreference(changeFeedOrder);
		}

		@Override
		public void onStart() {
			super.onStart();
		}
	}

}
