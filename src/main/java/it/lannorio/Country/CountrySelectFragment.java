/*
 * Shows the selectable list of countries or languages and handles a pick. onCreateView binds a
 * CountrySelectAdapter. When the arguments carry firstTime and an expected_locale that matches a
 * supported value, it scrolls that row toward the middle and highlights it. A click logs an
 * analytics event with the chosen locale and then takes one of two paths. In first-time mode it
 * resets feeds at once, records the locale and shows a dialog; otherwise it asks first and, only
 * on yes, resets, records and returns the country. Both confirming paths finish the activity with
 * result 10.
 */
package it.lannorio.Country;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import it.lannorio.MobileServices;
import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;


public class CountrySelectFragment extends Fragment {
    private CountrySelectAdapter adp;

    /**
     * Set from the arguments in onCreateView and read by the click handler to choose between the
     * two flows.
     */
    private boolean firstTime = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.activity_country_select, null);

        final ListView listView = (ListView) view.findViewById(R.id.countryListView);
        listView.setAdapter(adp = new CountrySelectAdapter(getActivity()));
        final Context ctx = getActivity();
        final Bundle arguments = getArguments();
        // checking if we are in firstTime mode
        if (arguments != null && arguments.containsKey("firstTime")) {
            firstTime = arguments.getBoolean("firstTime");
            // expected_locale is looked at only when the firstTime key is present.
            if (arguments.containsKey("expected_locale")) {
                String expectedLocale = arguments.getString("expected_locale", null);
                if (expectedLocale != null) {
                    final Resources res = ctx.getResources();
                    ArrayList<String> supportLanguagesValues = new ArrayList<String>(Arrays.asList(res.getStringArray(it.lannorio.newsengine.R.array.supportedLanguagesValues)));
                    // After this removal, index i corresponds to list position i, matching the
                    // position + 1 lookup in the click handler.
                    supportLanguagesValues.remove(0); // drop the first entry
                    for (int i = 0; i < supportLanguagesValues.size(); i++) {
                        if (expectedLocale.equals(supportLanguagesValues.get(i))) {
                            // Jumps to the row at once; the posted task below refines the offset
                            // after layout, when rows can be measured.
                            listView.setSelection(i);
                            final int idx = i;
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Rows per page come from the first visible row's height. With
                                    // a 1000 px list and 100 px rows the page holds 10, so index
                                    // 12 puts row 7 at the top and leaves 12 about midway down;
                                    // index 3 would give -2, which is clamped to 0.
                                    final int height = listView.getChildAt(0).getHeight();
                                    final int pageSize = listView.getHeight() / height;
                                    int newSelection = idx - pageSize / 2;
                                    newSelection = Math.max(newSelection, 0);
                                    listView.setSelectionFromTop(newSelection, 0);
                                }
                            });
                            // notifyDataSetInvalidated redraws every row so the highlight shows.
                            adp.setHighlightedPosition(i);
                            adp.notifyDataSetInvalidated();
                            break;
                        }
                    }
                }
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject logData = new JSONObject();

                // The picked entry's name, used later in the dialog message.
                String lang_or_country = adp.getItem((int) id).toString();
                String[] locales = null;
                try {
                    locales = getResources().getStringArray(R.array.supportedLanguagesValues);
                } catch (Resources.NotFoundException e) {
                }
                String locale = null;
                if (locales != null && locales.length >= position) {
                    // Entry 0 of the values array has no list row, hence position + 1; locale
                    // stays null if the array cannot be loaded.
                    locale = locales[position + 1];
                }
                try {
                    logData.put("firstTime", firstTime);
                    logData.put("locale", locale);

                    if ((arguments != null) && arguments.containsKey("detected_locale") ) {
                        logData.put("detected_locale", arguments.getString("detected_locale"));
                    }
                    MyLog.d_always("LocaleDet", "Selected localization: " + locale + " " + lang_or_country);
                    MobileServices.logEvent(getContext(), "lang_or_country_select", logData);
                } catch (org.json.JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                if (firstTime) {
                    // In first-time mode, feeds are reset and LocaleChosen is committed before the
                    // user answers the dialog. Choosing Change only logs and leaves the list open,
                    // and a new pick resets everything again.
                    FeedSettings fs = new FeedSettings(ctx);
                    fs.resetToDefaults((String) listView.getAdapter().getItem(position));

                    MobileServices.getInstance(getContext()).AnalyticsSetUserProperty(getContext(), "LocaleChosenByUser", locale);
                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString("LocaleChosen", locale).commit();
                    MyLog.d_always("LocaleDet", "LocaleChosenByUser : " + locale );

                    String message = getString(it.lannorio.newsengine.R.string.first_time_launch_forced_locale_selection_message, lang_or_country);
                    // Both buttons share this bundle, and each sets Action before logging it.
                    Bundle bundleParams = new Bundle();
                    bundleParams.putString("locale", locale);
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
                    dlg.setMessage(message)
                            .setPositiveButton(it.lannorio.newsengine.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bundleParams.putString("Action", "OK");
                                    MobileServices.getInstance(getContext()).AnalyticsLogEvent(getContext(), "LocaleSelected", bundleParams);
                                    // Result 10 marks a completed selection for the calling
                                    // activity.
                                    getActivity().setResult(10);
                                    getActivity().finish();
                                }
                            })
                            .setNegativeButton(it.lannorio.newsengine.R.string.first_time_launch_forced_locale_selection_change_selection, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bundleParams.putString("Action", "Change");
                                    MobileServices.getInstance(getContext()).AnalyticsLogEvent(getContext(), "LocaleSelected", bundleParams);
                                }
                            });
                    AlertDialog selectLocale = dlg.create();
                    selectLocale.show();
                } else {
                    // The title wording follows the countries_instead_of_languages resource; the
                    // message uses the same country string in either case.
                    int msgid = getResources().getBoolean(R.bool.countries_instead_of_languages) ?
                            R.string.settings_reset_feeds_to_country_title : R.string.settings_reset_feeds_to_lang_title;
                    // Copied into a final local so the positive-button listener can read it.
                    final String finalLocale = locale;
                    new AlertDialog.Builder(ctx)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(msgid)
                            .setMessage(String.format(
                                    ctx.getResources().getString(R.string.settings_reset_feeds_to_country_message),
                                    (String) listView.getAdapter().getItem(position)))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FeedSettings fs = new FeedSettings(ctx);
                                    fs.resetToDefaults((String) listView.getAdapter().getItem(position));

                                    // The returned intent carries the picked name under "Country".
                                    Intent intent = new Intent();
                                    intent.putExtra("Country", (String) listView.getAdapter().getItem(position));
                                    getActivity().setResult(10, intent);
                                    getActivity().finish();

                                    // These lines run after finish has been requested; finish does
                                    // not stop this method, so the locale is still recorded.
                                    MobileServices.getInstance(getContext()).AnalyticsSetUserProperty(getContext(), "LocaleChosenByUser", finalLocale);
                                    PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().putString("LocaleChosen", finalLocale).commit();
                                    MyLog.d_always("LocaleDet", "LocaleChosenByUser : " + finalLocale );
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();

                }
            }
        });
        return view;
    }



}
