package it.lannorio.Preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import it.lannorio.Country.CountryFeedListActivity;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.customprefs.CountryPreference;
import it.lannorio.customprefs.PreferenceDelete;
import it.lannorio.feedsettings.FeedSettingsAdapter;
import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen: hosts a {@link MyPreferenceFragment} below an action bar
 * and reports the kind of changed preferences as activity result.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsFragmentActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceDelete {
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	/**
	 * Country code from the "ConfigureCountry" extra; null when the activity was started without
	 * it.
	 */
	public String actualCountryCode;
	/**
	 * Bit mask of what changed, returned as the result code: 2 for display settings, 4 for feeds
	 * or language, 8 for AdModel.
	 * 16 (color theme), 32 (font) and 64 (notifications) are the other Utils.RESULT_PREFERENCE_* bits.
	 */
	public int prefsChanged;
	public FeedSettingsAdapter fsa = null;

	//Preference counter: find language preference order
	int order = 100;

	//Preference to be modified if the language is deleted
	public CountryPreference langPref = null;

	@Override
	public void onResume() {
		// Registered only while resumed, so changes made while another screen is in front are not
		// added to prefsChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}
	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
		case android.R.id.home:
			// Leaving is blocked while the feed adapter reports no valid feed selection. No result
			// is set and the screen stays open.
			if((fsa!=null) && (fsa.checkValidPreferences() == false)) {
				Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
				result = true;
				break;
			}
			// The result is the accumulated mask. For example, changing ImagesDownload and then a
			// feed gives 2|4 = 6.
			setResult(prefsChanged);
			finish();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key not listed here counts as a feed or language change (bit 4).
		if(key.equals("ImagesDownload") || key.equals("ExitConfirmation")) prefsChanged |= Utils.RESULT_PREFERENCE_PREFS_RELOAD;
		else if(key.equals("AdModel")) {
			MyLog.d("preferences", "AdModel changed");
			prefsChanged |= Utils.RESULT_PREFERENCE_ADS_RELOAD;
		}
		else if(key.equals("appColorTheme")) prefsChanged |= Utils.RESULT_PREFERENCE_RECREATE_UI;
		else if(key.equals("fontText")) prefsChanged |= Utils.RESULT_PREFERENCE_FONTS_CHANGE;
		else if(key.equals("NotificationSetting")) prefsChanged |= Utils.RESULT_PREFERENCE_NOTIFICATIONS;
		else prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
	}

	@Override
	public void removePreference(Preference pref) {
		String newLangs, key;
		
		// The fragment is looked up under the tag it was added with in setupSimplePreferencesScreen;
		// if none is found, the row stays on screen, but the stored language list is still updated below.
		MyPreferenceFragment mpf = (MyPreferenceFragment)this.getSupportFragmentManager().findFragmentByTag("PrefFrag");
		if(mpf != null) mpf.getPreferenceScreen().removePreference(pref);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// "Language" holds semicolon-separated codes, for example "it;en;fr".
		String langs = prefs.getString("Language","");
		key = pref.getKey();
		// Row keys of the form "lang-xx" are reduced to the bare code "xx".
		if(key.startsWith("lang-")) key = key.substring(5);

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and does not
		// support remove.
		List<String> languages = new ArrayList<String>(Arrays.asList(langs.split(";")));

		//Remove selected pref
		MyLog.d("Prefs Language", key + " in " + langs);
		// A code not in the stored list leaves the stored value untouched.
		int idx = languages.indexOf(key);
		if(idx >= 0)	{
			languages.remove(idx);
			newLangs = TextUtils.join(";", languages);
			prefs.edit().putString("Language", newLangs).commit();
		}
		// The delete button is shown only while two or more languages remain. For example,
		// removing "en" from "it;en" leaves one entry and hides the button.
		if(languages.size()<2) langPref.hideDelButton();
		else langPref.showDelButton();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Same rule as the Up button: back is ignored, with a toast, while no valid feeds are
		// selected.
		if((fsa!=null) && (fsa.checkValidPreferences() == false)) 
			Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
		else
		{
			setResult(prefsChanged);
			super.onBackPressed();
		}
	}
	
	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {

		// Only the size bits of screenLayout are compared, so XLARGE and any larger size class
		// count.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if we cannot show settings as a pane on tablets, or if it is
	 * previously set by {@link #ALWAYS_SIMPLE_PREFS}.
	 */
	private static boolean isSimplePreferences(Context context) {
		// The final operand makes this true on every device, so onIsMultiPane and willGoMultiPane
		// always return false.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| true;
	}

	// True when the settings would be shown as a two-pane view
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	public static boolean willGoMultiPane(Context context) {
		return isXLargeTablet(context) && !isSimplePreferences(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the inflated views follow dark mode.
		Globals.getInstance().setThemeAccordingToDarkMode(this, null);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pref_with_actionbar);
		setSupportActionBar(findViewById(R.id.toolbar));
		// The mask starts empty for each creation of the activity.
		prefsChanged = 0;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The home-as-up flag is also set on the platform action bar when one exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		setupSimplePreferencesScreen();
	}

	private void setupSimplePreferencesScreen() {

		actualCountryCode = null;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			actualCountryCode = bundle.getString("ConfigureCountry");
		}

		// Add 'general' preferences.
		if(isSimplePreferences(this)) {
			// replace swaps out any fragment already in content_frame, so only one settings
			// fragment is shown there.
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MyPreferenceFragment(), "PrefFrag").commitNow();
		}
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	public void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "defolta"));
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null here, because toString is called on it.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value not among the entries; the summary is
				// then cleared.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(
						index >= 0
						? listPreference.getEntries()[index]
								: null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the new value be stored.
			return true;
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class GeneralPreferenceFragment extends PreferenceFragmentCompat {

		public GeneralPreferenceFragment(){
			super();
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// filled in onCreate below
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With false, the XML defaults are written only the first time, so later calls keep
			// user values.
			PreferenceManager.setDefaultValues(getActivity().getBaseContext(), R.xml.pref_general, false);
			addPreferencesFromResource(R.xml.pref_general);
			
			// Bind the summaries of EditText/ListPreference
			// preferences to their values. When their values change, their
			// summaries are updated to reflect the new value
			bindPreferenceSummaryToValue(findPreference("ImagesDownload"));
			// Each key must exist in pref_general, since findPreference returns null for a missing
			// key.
			bindPreferenceSummaryToValue(findPreference("fontSize"));
			bindPreferenceSummaryToValue(findPreference("wvFontSize"));
			bindPreferenceSummaryToValue(findPreference("imgPosition"));
		}
	}

	/**
	 * Fragment showing the local (language and feed) preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class LocalPreferenceFragment extends PreferenceFragmentCompat {

		public LocalPreferenceFragment(){
			super();
		}

		String configureCountry = null;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// filled in onViewCreated below
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			MyLog.d("Prefs local frag", "onCreate");

			Bundle b = this.getArguments();
			if(b != null)
				for (String key : b.keySet()) {
					MyLog.d("Prefs local frag", "onCreate bundle " + key + " = " + b.get(key).toString());
				}
			else
				MyLog.d("Prefs local frag", "bundle null");
			// configureCountry is set only when the arguments carry that key; onStart acts on it.
			if((b != null) && (b.getString("ConfigureCountry")  != null))
				configureCountry = b.getString("ConfigureCountry");

			
			PreferenceManager.getDefaultSharedPreferences( this.getActivity().getBaseContext() );

			// The three rows built below are appended after the items loaded from this XML.
			addPreferencesFromResource(R.xml.pref_local_new);

			//Create preference to change the feed order
			final Preference changeOrderPref = new Preference(this.getActivity());
			changeOrderPref.setTitle(R.string.settings_change_feed_order);
			changeOrderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					((PrefsFragmentActivity)getActivity()).prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					//Start feed settings activity
					startActivityForResult(new Intent(getActivity(), FeedsOrderActivity.class), 5);
					return true;
				}
			});
			
			
			//Create preferences to add feeds to country
			final Preference addFeedsPref = new Preference(this.getActivity());
			addFeedsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					((PrefsFragmentActivity)getActivity()).prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					//Start feed list activity
					startActivityForResult(new Intent(getActivity(), CountryFeedListActivity.class), 5);
					return true;
				}
			});
			addFeedsPref.setTitle(R.string.settings_add_feeds);

			//Create preferences to reset feeds to country
			final Preference resetFeedsPref = new Preference(this.getActivity());
			resetFeedsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					((PrefsFragmentActivity)getActivity()).prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					//Start country select activity
					startActivityForResult(new Intent(getActivity(), CountrySelectActivity.class), 5);
					return true;
				}
			});
			resetFeedsPref.setTitle(R.string.settings_reset_feeds_to_country);

			this.getPreferenceScreen().addPreference(changeOrderPref);
			this.getPreferenceScreen().addPreference(addFeedsPref);
			this.getPreferenceScreen().addPreference(resetFeedsPref);
		}

		@Override
		public void onStart() {
			super.onStart();
			if(configureCountry != null) {
				ListPreference lpref = (ListPreference) findPreference("Language");
				((PrefsFragmentActivity)getActivity()).prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
				
				try {
					// Finds the position of the Language row in the screen, so a click on it
					// can be simulated.
					int size = getPreferenceScreen().getPreferenceCount();
					for(int i=0; i<size; i++)				
						if(getPreferenceScreen().getPreference(i).equals(lpref) ) {
							LocaleDetect.DetectedLocale locale = LocaleDetect.autoDetectLocale(getActivity(), configureCountry);
							// The detected language index is preselected when detection succeeds;
							// otherwise the current value is kept.
							if(locale != null) lpref.setValueIndex(locale.langIndex);
							// Simulating a click at that position opens the Language dialog
							// directly.
							lpref.performClick();
							break; //found!
						}
				}
				catch (NullPointerException e) {
				}
			}
		}

	}

}
