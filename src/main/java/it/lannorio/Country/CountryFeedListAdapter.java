/*
 * Feeds an expandable list whose groups are countries and whose children are that country's feeds,
 * each with a checkbox bound to a boolean preference. The constructor builds the full data once
 * from string-array resources into two parallel lists: country names, and per-country flat lists
 * of alternating preference key and display name. It then works out a text size. filterText
 * switches the shown lists between those originals and filtered copies and notifies the view,
 * while the getters read only the shown lists.
 */
package it.lannorio.Country;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryFeedListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Shown groups; this is either the same object as originalCountries or a filtered copy, and it
     * has one entry per entry of mFeeds at matching indexes.
     */
    private ArrayList<String> mCountries;
    /**
     * Each inner list holds pairs flattened as key, name, key, name, so child n sits at indexes 2n
     * and 2n+1.
     */
    private ArrayList<List<String>> mFeeds;

    /**
     * Unfiltered data, built in the constructor and not changed afterwards; filterText only reads
     * from these.
     */
    private ArrayList<String> originalCountries;
    private ArrayList<List<String>> originalFeeds;

    SharedPreferences prefs;

    private LayoutInflater mLayoutInflater;

    /**
     * Text size in sp for child rows; it is -1 only until the constructor settles it, and group
     * headers use it plus 2.
     */
    private float fontsize = -1;

    public CountryFeedListAdapter(Context context) {
        this.mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        final Resources res = context.getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // populating the list of countries
        originalCountries = new ArrayList<String>(Arrays.asList(res.getStringArray(it.lannorio.newsengine.R.array.supportedLanguages)));
        // Because of this removal, country i lines up with entry i+1 of the feed-locale array
        // below.
        originalCountries.remove(0); // drop the first entry
        mCountries = originalCountries;

        // populating the list of items for the various countries
        originalFeeds = new ArrayList<List<String>>();
        String[] supportedLocales = res.getStringArray(it.lannorio.newsengine.R.array.supportedLocalizationsFeeds);
        for (int i = 0 ; i < originalCountries.size() ; i++) {
            // Each entry names another array resource, which is looked up by name; getIdentifier
            // returns 0 when no such array exists.
            int resId = res.getIdentifier(supportedLocales[i+1], "array", context.getPackageName());
            if (resId > 0) {
                String[] flist = res.getStringArray(resId);
                // Feed arrays come in groups of three, and only the first two of each group, the
                // key and the display name, are kept. For example, 6 entries give 2 feeds stored
                // as 4 strings, and 7 entries still give 2, because integer division drops a
                // partial group.
                ArrayList<String> OneCountryList = new ArrayList<String>(flist.length / 3);
                for (int j = 0; j < flist.length / 3; j++) {
                    OneCountryList.add(flist[j*3]);
                    OneCountryList.add(flist[j*3+1]);
                }
                originalFeeds.add(OneCountryList);
            } else {
                // A missing array adds an empty list, so later feed lists stay aligned with their
                // countries.
                MyLog.d("CountryFeedListAdapter", "res id = 0 index " + i);
                originalFeeds.add(new ArrayList<String>());
            }
        }

        mFeeds = originalFeeds;

        // Calculate the appropriate fontsize taking into consideration both the
        // density of the screen and also the size of the text as set up by the
        // user on the settings

        String prefFontsize = prefs.getString("fontSize", "-1");
        // A stored size such as "14" becomes 16 after the +2 below; a value that fails to parse
        // leaves -1 and so falls to the default branch.
        if ( ! "-1".equals(prefFontsize)) {
            try {
                this.fontsize = Integer.parseInt(prefFontsize);
            } catch (Exception e) {}
        }

        if (this.fontsize != -1) {
            this.fontsize = this.fontsize + 2;
        } else {
            // we do the trick to obtain the default text size of a textview so we don't have to hardcode it
            // density is needed because the text size is in "points" instead of "pixels"

            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            // A new TextView reports its size in pixels, and dividing by scaledDensity turns that
            // into sp: for example, 42 px at 3.0 gives 14, which becomes 16 after the +2.
            TextView tmp = new TextView(context);
            this.fontsize = tmp.getTextSize() / scaledDensity + 2;
        }
    }

    /**
     * Null or empty text restores the originals. Any other text keeps, case-insensitively, each
     * key/name pair where either string contains it, and keeps a country only if at least one of
     * its pairs matched; the country name itself is not matched. For example, "bbc" against a
     * country with [k1, "BBC News", k2, "CNN"] shows that country with the single child "BBC
     * News".
     */
    public void filterText(String text) {
        if (text == null || "".equals(text)) {
            // The originals are already shown, so the refresh is skipped.
            if (mCountries == originalCountries && mFeeds == originalFeeds) {
                return;
            }
            mCountries = originalCountries;
            mFeeds = originalFeeds;
        } else {
            text = text.toLowerCase();
            mCountries = new ArrayList<String>();
            mFeeds = new ArrayList<List<String>>();

            for (int i = 0; i < originalCountries.size(); i++) {
                ArrayList<String> feeds = new ArrayList<>();

                if (i < originalFeeds.size()) {
                    List<String> pairs = originalFeeds.get(i);
                    // The j + 1 < size test keeps a list of odd length from being read past its
                    // end.
                    for (int j = 0; j + 1 < pairs.size(); j += 2) {
                        if (pairs.get(j).toLowerCase().contains(text) || pairs.get(j + 1).toLowerCase().contains(text)) {
                            // A hit on either half adds the whole key/name pair.
                            feeds.add(pairs.get(j));
                            feeds.add(pairs.get(j + 1));
                        }
                    }
                }
                if (feeds.size() > 0) {
                    mCountries.add(originalCountries.get(i));
                    mFeeds.add(feeds);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the display name, the odd half of the pair; getChildPrefKey returns the even half,
     * the preference key.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.mFeeds.get(groupPosition).get(childPosititon*2 + 1);
    }

    public String getChildPrefKey(int groupPosition, int childPosititon) {
        return this.mFeeds.get(groupPosition).get(childPosititon*2 + 0);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Group 2, child 5 gives 2005; ids stay distinct as long as no group has 1000 or more
        // children.
        return groupPosition * 1000L + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(it.lannorio.newsengine.R.layout.activity_country_feed_list_item, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(it.lannorio.newsengine.R.id.lblListItem);
        txtListChild.setText(childText);
        txtListChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontsize);

        CheckBox chkb = (CheckBox) convertView.findViewById(it.lannorio.newsengine.R.id.feedCheckBox);
        // A recycled view may still carry a listener for another feed; clearing it first keeps
        // setChecked from writing that feed's preference.
        chkb.setOnCheckedChangeListener(null);
        // A feed with no stored value starts unticked.
        chkb.setChecked(prefs.getBoolean(getChildPrefKey(groupPosition, childPosition), false));

        final String myFeed = getChildPrefKey(groupPosition, childPosition);
        // Install listener to handle any checkbox
        chkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                SharedPreferences.Editor prefedit = prefs.edit();
                prefedit.putBoolean(myFeed, isChecked);
                // commit writes synchronously, so the value is stored before
                // FeedSettings.ensureFeedIsInEnabledSet is handed the same preferences and key.
                prefedit.commit();

                FeedSettings.ensureFeedIsInEnabledSet(mContext, prefs, myFeed);

                MyLog.d("CountryFeedListAdapter", "OnChecked : " + myFeed + " val: " + Boolean.toString(isChecked));

            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a group the shown list no longer has, such as a position from before a
        // filter shrank it.
        if (mFeeds == null ||  groupPosition >= mFeeds.size()) {
            return 0;
        }
        // Each child takes two strings, so a list of 4 strings gives 2 children.
        return this.mFeeds.get(groupPosition).size() / 2;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mCountries.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mCountries.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(it.lannorio.newsengine.R.layout.activity_country_feed_list_group,null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(it.lannorio.newsengine.R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontsize + 2.0f);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Positions double as ids, and after filtering the same id can refer to a different row,
        // so the ids are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
