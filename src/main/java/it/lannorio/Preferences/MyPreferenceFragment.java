/*
 * Builds the settings screen by inflating the general preferences, optionally adding an ad-model
 * list, appending the information section, and then removing, wiring or summarizing entries
 * according to boolean resources, consent status and the stored feed countries. Entries that open
 * other screens first OR the feeds-reload bit into the host PrefsFragmentActivity's prefsChanged,
 * then start those screens with request code 5, and onActivityResult turns result code 10 into a
 * snackbar. Most clicks also log an analytics event through MobileServices with a one-field
 * JSONObject. sendLog dumps logcat into the cache directory, gzips it and hands it to an email
 * chooser through FileProvider.
 */
package it.lannorio.Preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import it.lannorio.Country.CountryFeedListActivity;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.MobileServices;
import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;

public class MyPreferenceFragment extends PreferenceFragmentCompat{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 10) {
			// if feeds has been reset to country feeds, we show country name
			View root = getView();
			if (root != null) {
				String message;
				if (data != null && data.hasExtra("Country")) {
					message = getString(R.string.settings_reset_feeds_message_done, data.getStringExtra("Country"));
				} else {
					message = getString(R.string.settings_reset_feeds_message_done_no_lang);
				}
				Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show();
			}
		}
		// The superclass still receives every result, including the ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// The dark-mode setting is loaded and the theme applied to the host activity before any
		// preference is inflated, so the screen is built under the current theme.
		Globals mGlob = Globals.getInstance();
        // The host is cast to PrefsFragmentActivity because its prefsChanged field,
        // actualCountryCode and bindPreferenceSummaryToValue are used throughout; any other host
        // activity makes this cast throw.
        final PrefsFragmentActivity prefsActivity = ((PrefsFragmentActivity) getActivity());

		mGlob.loadDarkModeSetting(prefsActivity.getApplicationContext());
		mGlob.setThemeAccordingToDarkMode(prefsActivity, null);

		// setPreferencesFromResource replaces the hierarchy with pref_general, while
		// pref_information is appended later with addPreferencesFromResource. That order places
		// the optional ad-model list after the general entries and before the information section.
		setPreferencesFromResource(R.xml.pref_general, rootKey);

        Resources res = prefsActivity.getResources();
        // if user can change ad model settings
        if (res.getBoolean(R.bool.canChangeAdModel)) {
            ArrayList<String> entries = new ArrayList<>();
            ArrayList<String>values = new ArrayList<>();
            // AdModels and AdModelsValues are read as parallel arrays with fixed positions: 0 for
            // ads with articles, 1 and 2 for interstitials, 3 for native ads. Each enabled flag
            // copies its positions into entries and values, keeping labels and stored values
            // aligned.
            String[] adNames = res.getStringArray(R.array.AdModels);
            String[] adValues = res.getStringArray(R.array.AdModelsValues);

            if (res.getBoolean(R.bool.enableAdsWithArticles)) {
                entries.add(adNames[0]);
                values.add(adValues[0]);
            }

            if (res.getBoolean(R.bool.enableInterstitial)) {
                entries.add(adNames[1]);
                values.add(adValues[1]);

                entries.add(adNames[2]);
                values.add(adValues[2]);
            }

            if (res.getBoolean(R.bool.enableNativeAds)) {
                entries.add(adNames[3]);
                values.add(adValues[3]);
            }

            // if options to choose ads are more than one, we show them in settings
            if (entries.size() > 1) {
                ListPreference adModelChoice = new ListPreference(prefsActivity);
                adModelChoice.setEntries(entries.toArray(new String[0]));
                adModelChoice.setEntryValues(values.toArray(new String[0]));
                // The selected value is persisted under "AdModel"; until the user picks one, the
                // defaultAdModel string resource is the default.
                adModelChoice.setKey("AdModel");
                adModelChoice.setTitle(R.string.SettingsAdModel);
                adModelChoice.setSummary(R.string.SettingsAdModelDesc);
                adModelChoice.setDefaultValue(prefsActivity.getResources().getString(R.string.defaultAdModel));
                adModelChoice.setIconSpaceReserved(false);
                getPreferenceScreen().addPreference(adModelChoice);
            }
        }

		addPreferencesFromResource(R.xml.pref_information);
        // Every about-section entry below is looked up inside this category, which comes from
        // pref_information.
        PreferenceCategory prefCat = findPreference("pref_key_general_information");
		// privacySettings
        Preference privacyPreference = prefCat.findPreference("PrivacySettings");

        // When GDPR handling is enabled, the cached UMP privacy-options status decides whether the
        // privacy entry is kept and made clickable or removed. When it is disabled, the entry is
        // always removed.
        if (getResources().getBoolean(R.bool.enableGDPR)) {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(getContext());
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

            // UNKNOWN starts an asynchronous consent-info update. Until its callback runs, the
            // privacy entry stays visible with no click listener, and if the update fails it stays
            // that way.
            switch (consentInformation.getPrivacyOptionsRequirementStatus()) {
                case UNKNOWN:
                    MyLog.d_always("Consent", "Settings privacy requirements unknown");

                    consentInformation.requestConsentInfoUpdate(getActivity(), params,
                            new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                                @Override
                                public void onConsentInfoUpdateSuccess() {
                                    // Once the update succeeds, the status is read again and
                                    // handled like the synchronous REQUIRED and NOT_REQUIRED cases
                                    // further down.
                                    switch (consentInformation.getPrivacyOptionsRequirementStatus()) {
                                        case NOT_REQUIRED:
                                            // If privacy options are not required, remove the settings
                                            prefCat.removePreference(privacyPreference);
                                        break;
                                        case REQUIRED:
                                            // If privacy options are required, enable the settings
                                            privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                @Override
                                                public boolean onPreferenceClick(Preference preference) {
                                                    // The UMP privacy-options form is shown over the
                                                    // activity. On dismissal a toast asks for an app
                                                    // restart, whether or not a FormError was reported.
                                                    UserMessagingPlatform.showPrivacyOptionsForm(getActivity(),
                                                            new ConsentForm.OnConsentFormDismissedListener() {
                                                                @Override
                                                                public void onConsentFormDismissed(FormError formError) {
                                                                    // Consent form was dismissed.
                                                                    // Notify user he needs to restart app to apply change
                                                                    Toast.makeText(getActivity(), getResources().getString(R.string.Restart_app_apply_changes),
                                                                            Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                    return true;
                                                }
                                            });
                                        break;
                                        case UNKNOWN:
                                            // After a successful update the status is expected to
                                            // be known, so this case is only logged as an error
                                            // and the entry is left without a listener.
                                            MyLog.e("Consent", "Unknown state after update shouldn't be possible");
                                        break;
                                    }
                                }
                            },
                            new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                                @Override
                                public void onConsentInfoUpdateFailure(FormError formError) {
                                    // update failure is ignored
                                }
                            });

                    break;
                // The status is already known as required, so the click listener is attached at
                // once with no network round trip.
                case REQUIRED:
                    MyLog.d_always("Consent", "Settings privacy requirements required");
                    // If privacy options are required, enable the settings
                    privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            UserMessagingPlatform.showPrivacyOptionsForm(getActivity(),
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Consent form was dismissed.
                                            // Notify user he needs to restart app to apply change
                                            Toast.makeText(getActivity(), getResources().getString(R.string.Restart_app_apply_changes),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                            return true;
                        }
                    });
                    break;
                case NOT_REQUIRED:
                    MyLog.d_always("Consent", "Settings privacy requirements not required");
                    // If privacy options are not required, remove the settings
                    prefCat.removePreference(privacyPreference);
                break;
            }
        } else {
            // If privacy options are not enabled, remove the settings
            prefCat.removePreference(privacyPreference);
        }

        // app website
        Preference AppWebSite = prefCat.findPreference("AppWebsite");
        // if no web site defined we delete it
        if (!res.getString(R.string.AppWebPage).isEmpty())
            AppWebSite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The whole entry is removed when the AppWebPage string resource is empty.
                    // Otherwise a click opens that page externally and logs
                    // settings:about_link_clicked with destination app_web_site. JSON or
                    // null-pointer failures while logging are printed and swallowed, so the click
                    // still returns true.
                    Utils.openExternalUrl(getActivity(), getString(R.string.AppWebPage));
                    JSONObject data = new JSONObject();
                    try {
                        data.put("destination", "app_web_site");
                        MobileServices.logEvent(getContext(), "settings:about_link_clicked", data);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
        else
            prefCat.removePreference(AppWebSite);

        // contact us
        Preference contactUS = prefCat.findPreference("ContactUS");
        contactUS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the feedback email through Utils and logs the same about-link event with
                // destination contact_us; logging failures are swallowed as above.
                Utils.sendFeedbackEmail(getContext());
                JSONObject data = new JSONObject();
                try {
                    data.put("destination", "contact_us");
                    MobileServices.logEvent(getContext(), "settings:about_link_clicked", data);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        // app version
        Preference appVersion = prefCat.findPreference("AppVersion");
        try {
            // The summary shows versionName from the app's own PackageInfo. If the package cannot
            // be resolved, the version entry is removed instead of being left blank.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            prefCat.removePreference(appVersion);
        }

        // The theme category loses appTheme and imgPosition according to their flags. The summary
        // binding for those keys further down is guarded by the same flags, so it is only
        // requested while the entries still exist.
        PreferenceCategory preferenceCategory = findPreference("pref_key_theme_settings");

		// if user cannot change theme of frame
        if (!res.getBoolean(R.bool.canChangeFrameBorder)) {
            preferenceCategory.removePreference(findPreference("appTheme"));
        }
        // if user cannot change image position
        if (!res.getBoolean(R.bool.canChangeImgPosition)) {
            preferenceCategory.removePreference(findPreference("imgPosition"));
        }

        // if settings in theme tab are no more than one (color choice) we remove this tab
        if (!(res.getBoolean(R.bool.canChangeFrameBorder)) &&  !(res.getBoolean(R.bool.canChangeImgPosition))) {
            getPreferenceScreen().removePreference(preferenceCategory);
        }

		// feeds settings
		PreferenceCategory feedSection = findPreference("pref_key_feeds_category_settings");

        PreferenceManager.getDefaultSharedPreferences(getActivity());

		// change feed order
		Preference orderFeed = new Preference(prefsActivity);
        orderFeed.setIconSpaceReserved(false);
		orderFeed.setTitle(R.string.settings_change_feed_order);
		orderFeed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// prefsChanged is a bit set, and |= adds the feeds-reload flag without clearing
				// flags set by other entries. The flag is set before the activity launches, even
				// if the user then changes nothing.
				prefsActivity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
				startActivityForResult(new Intent(prefsActivity, FeedsOrderActivity.class), 5);
				return true;
			}
		});

		// The size of mCountries decides the feed entries. More than one country offers "add
		// feeds" plus a change-country or change-language entry; otherwise only a reset entry is
		// offered.
		FeedSettings mFeedSettings = new FeedSettings(prefsActivity);

		feedSection.addPreference(orderFeed);
		// if there are more than one country left in settings or language if we have not country feeds
		if (mFeedSettings.mCountries.size() > 1) {
			// add feeds
			Preference addFeeds = new Preference(prefsActivity);
			addFeeds.setIconSpaceReserved(false);
			addFeeds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Adding feeds marks the feeds for reload, opens CountryFeedListActivity and
					// logs settings:edit with feature add_site.
					prefsActivity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
					startActivityForResult(new Intent(prefsActivity, CountryFeedListActivity.class), 5);
                    JSONObject data = new JSONObject();
                    try {
                        data.put("feature", "add_site");
						MobileServices.logEvent(getContext(), "settings:edit", data);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

					return true;
				}
			});
			addFeeds.setTitle(R.string.settings_add_feeds);
			// change country/lang
			Preference changeLanguage = new Preference(prefsActivity);
			changeLanguage.setIconSpaceReserved(false);
			changeLanguage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The reload bit is set before logging and launching. A result code of 10
					// coming back from this launch is displayed by onActivityResult.
					prefsActivity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
                    JSONObject data = new JSONObject();
                    try {
                        data.put("feature", "change_language_or_region");
						MobileServices.logEvent(getContext(), "settings:edit", data);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
					// open CountrySelectActivity
					startActivityForResult(new Intent(prefsActivity, CountrySelectActivity.class), 5);
					return true;
				}
			});
			// The title speaks of countries or of languages, depending on
			// countries_instead_of_languages.
			if (getResources().getBoolean(R.bool.countries_instead_of_languages)) {
				changeLanguage.setTitle(R.string.settings_reset_feeds_to_country);
			} else {
				changeLanguage.setTitle(R.string.settings_reset_feeds_to_lang);

			}

			feedSection.addPreference(addFeeds);
			feedSection.addPreference(changeLanguage);
		} else {
			// reset feeds
			Preference resetSingleLangFeeds = new Preference(prefsActivity);
			resetSingleLangFeeds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					new AlertDialog.Builder(prefsActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.settings_reset_feeds_no_lang_title)
							.setMessage(prefsActivity.getResources().getString(R.string.settings_reset_feeds_message))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// A new FeedSettings is built inside the click, so the reset
									// uses the stored state at confirmation time rather than the
									// state when the screen was created. get(0) requires at least
									// one country entry.
									prefsActivity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
									FeedSettings mFeedSettings = new FeedSettings(prefsActivity);
									mFeedSettings.resetToDefaults(mFeedSettings.mCountries.get(0));
									View root = getView();
									// The done message takes the same first country entry as its
									// format argument.
									String message = getString(R.string.settings_reset_feeds_message_done, mFeedSettings.mCountries.get(0));
									Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show();
                                    JSONObject data = new JSONObject();
                                    try {
										data.put("feature", "change_language_or_region");
										MobileServices.logEvent(getContext(), "settings:edit", data);
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }

								}
							})
							.setNegativeButton(android.R.string.no, null)
							.show();
					return true;
				}
			});
            resetSingleLangFeeds.setIconSpaceReserved(false);
			resetSingleLangFeeds.setTitle(R.string.settings_reset_feeds_no_lang);
			feedSection.addPreference(resetSingleLangFeeds);
		}

		final ListPreference listPreference = (ListPreference) findPreference("ImagesDownload");
        // The host activity's bindPreferenceSummaryToValue is applied to each key that is always
        // present in the general resources. Keys that may have been removed are bound further
        // down, behind their own checks.
        prefsActivity.bindPreferenceSummaryToValue(findPreference("ImagesDownload"));

        prefsActivity.bindPreferenceSummaryToValue(findPreference("fontSize"));
        prefsActivity.bindPreferenceSummaryToValue(findPreference("wvFontSize"));
        prefsActivity.bindPreferenceSummaryToValue(findPreference("fontText"));
        prefsActivity.bindPreferenceSummaryToValue(findPreference("WVCacheClean"));

		// color theme choice is shown only where dark mode is usable
		if (mGlob.darkModeUsable(prefsActivity)) {
            prefsActivity.bindPreferenceSummaryToValue(findPreference("appColorTheme"));
		} else {
			// The appearance category is looked up separately and may be absent, hence the null
			// check before appColorTheme is removed.
			preferenceCategory = findPreference("pref_key_appearance_settings");
			if (preferenceCategory != null) {
				preferenceCategory.removePreference(findPreference("appColorTheme"));
			}
		}

		preferenceCategory = findPreference("pref_key_general_settings");

		// With MR disabled, both EnableMR and MRFeeds are removed. Each lookup is null-checked
		// because either key may be missing from the category.
		if (!res.getBoolean(R.bool.enableMR)){
			if (preferenceCategory != null) {
				Preference mr = findPreference("EnableMR");
				if (mr != null) preferenceCategory.removePreference(mr);
				Preference mrfeeds = findPreference("MRFeeds");
				if (mrfeeds != null) preferenceCategory.removePreference(mrfeeds);
			}
		} else {
			// if app has got a fixed setting for MR Feeds
			if ((mGlob.MRFDef != null && "X".equals(mGlob.MRFDef)) ||
					(mGlob.MRFDef == null && mGlob.MRFeedsDefault != null && "X".equals(mGlob.MRFeedsDefault)) ||
					(mGlob.MRFDef == null && mGlob.MRFeedsDefault == null && "X".equals(getString(R.string.MRFeedsDefault)))) {
				// we remove settings
				if (preferenceCategory != null) {
					// MRFeeds counts as fixed when the first non-null of MRFDef, then
					// MRFeedsDefault, then the MRFeedsDefault string resource equals "X". For
					// example, MRFDef null and MRFeedsDefault "X" remove the entry, while MRFDef
					// "Y" keeps it and binds its summary even if the others are "X".
					Preference mrfeeds = findPreference("MRFeeds");
					if (mrfeeds != null) preferenceCategory.removePreference(mrfeeds);
				}
			} else {
                prefsActivity.bindPreferenceSummaryToValue(findPreference("MRFeeds"));
			}
		}

		if (res.getBoolean(R.bool.enableNotifications)) {
            prefsActivity.bindPreferenceSummaryToValue(findPreference("NotificationSetting"));
		} else {
            // Notification settings live in the general category; when notifications are disabled
            // the entry is removed there, with the same null checks as the MR entries.
            preferenceCategory = findPreference("pref_key_general_settings");
            if (preferenceCategory != null) {
                Preference notificationSetting = findPreference("NotificationSetting");
                if (notificationSetting != null) preferenceCategory.removePreference(notificationSetting);
            }
		}


        if (res.getBoolean(R.bool.canChangeImgPosition)) {
            prefsActivity.bindPreferenceSummaryToValue(findPreference("imgPosition"));
        }
        if (res.getBoolean(R.bool.canChangeFrameBorder)) {
            prefsActivity.bindPreferenceSummaryToValue(findPreference("appTheme"));
        }

		// if we passed to a country site, the country feeds have already been added to Settings
		// and country changed, we mark we need to reread some feeds
		if (prefsActivity.actualCountryCode != null) {
			// The bit is set while the screen is being created, so the host reports a feeds reload
			// even if no entry is clicked.
			prefsActivity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
		}

		// Reporting a malicious ad runs sendLog with the host activity as context, which ends in
		// an email chooser carrying the device log.
		findPreference("SettingsMaliciousAd").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				sendLog(prefsActivity);
				return true;
			}
		});

		findPreference("ClearCacheNow").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Cache clearing asks for confirmation first. On yes it sets the reload bit and
				// passes a new WebView on the host activity, plus the default shared preferences,
				// to Utils.WVCacheCookiesDelete. It then shows a snackbar and logs settings:edit
				// with feature clear_cache_cookies.
				new AlertDialog.Builder(prefsActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.settings_clear_cache_dialog_title)
						.setMessage(R.string.settings_clear_cache_dialog_message)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								prefsActivity.prefsChanged |= Utils.RESULT_PREFERENCE_FEEDS_RELOAD;
								WebView mWV = new WebView(prefsActivity);
								Utils.WVCacheCookiesDelete(PreferenceManager.getDefaultSharedPreferences(prefsActivity.getApplicationContext()), prefsActivity, mWV);

								Snackbar.make(getView(), R.string.settings_clear_cache_dialog_done, Snackbar.LENGTH_SHORT).show();
                                JSONObject data = new JSONObject();
								try {
								    data.put("feature", "clear_cache_cookies");
									MobileServices.logEvent(getContext(), "settings:edit", data);
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
							}
						})
						.setNegativeButton(android.R.string.no, null)
						.show();
				return true;
			}
		});
	}

	/**
	 * Dumps the current logcat buffer to logcat.txt in the cache directory, then compresses it to
	 * logcat.txt.gz. If compression succeeds the gzip file is attached; if an IOException occurs,
	 * the open streams are closed and the plain file path is attached instead. Failures of the
	 * dump itself are only printed, and compression then proceeds with whatever file exists.
	 */
	public void sendLog(Context context) {
		File mLog = new File(context.getCacheDir().getAbsolutePath(), "logcat.txt");

		// create bugreport file
		try {
			// waitFor blocks until the logcat process exits, so the dump file is complete before
			// it is read below.
			Runtime.getRuntime().exec("logcat -d -f" + mLog.getAbsolutePath()).waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		File fileToSend = new File(context.getCacheDir().getAbsolutePath(), "logcat.txt.gz");

		byte[] buffer = new byte[1024];
		GZIPOutputStream zos = null;
		FileInputStream in = null;
		try {
			zos = new GZIPOutputStream(new FileOutputStream(fileToSend));
			in = new FileInputStream(mLog);
			int len;
			// read returns -1 at end of file, which ends the loop; each pass copies up to 1024
			// bytes into the gzip stream.
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
			in.close();

			// finish writes the gzip trailer before close, and the file is complete only after
			// both calls.
			zos.finish();
			zos.close();
			// send the compressed log when compression succeeded
			mLog = fileToSend;
		} catch (IOException e1) {
			e1.printStackTrace();
			// A missing log or a read error closes what was opened; the plain log is sent.
			try {
				if (in != null) in.close();
				if (zos != null) zos.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
		// change label of mail based on package

		try {
			// The subject appends the app label, resolved from the package's labelRes. If the
			// package cannot be found, the intent is sent with no subject.
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Report ads " + getString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		sendIntent.setType("vnd.android.cursor.dir/email");
		// FileProvider builds a content URI under the authority formed from the package name plus
		// ".provider". The read-grant flag below lets the receiving mail app open the file without
		// access to the cache directory.
		sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", mLog));
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.mail_sender_list_title)));
	}
};
