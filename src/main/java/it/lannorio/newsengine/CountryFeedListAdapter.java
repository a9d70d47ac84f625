/*
 * Reads from string-array resources a list of countries, each with its feeds stored as preference
 * key and title pairs, and serves them to an ExpandableListView with one checkbox per feed.
 * Ticking a checkbox stores a boolean preference under that feed's key. Two sets of lists exist:
 * the originals, read once in the constructor, and the shown mCountries and mFeeds. The shown
 * lists start as the same objects and are replaced by filterText with filtered copies. Every group
 * and child lookup goes through the shown lists, so positions are relative to the current filter.
 */
package it.lannorio.newsengine;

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
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryFeedListAdapter extends BaseExpandableListAdapter {
	Context mContext;
	SharedPreferences prefs;
	private ArrayList<String> mCountries;
	/**
	 * Each inner list is flat, alternating key at even indices and title at odd ones, so child i
	 * sits at indices 2i and 2i+1.
	 */
	private ArrayList<List<String>> mFeeds;
	private ArrayList<String> originalCountries;
	private ArrayList<List<String>> originalFeeds;
	private float fontsize = -1;	
	private LayoutInflater mLayoutInflater; 
	public CountryFeedListAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources res = context.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		String[] mCountriesArr = res.getStringArray(R.array.supportedLanguages);		
		originalCountries = new ArrayList<String>(Arrays.asList(mCountriesArr));
		// The first language entry is dropped, so sources is read at i + 1 below to stay aligned
		// with the remaining countries.
		originalCountries.remove(0);
		// contains preference keys and titles
		String[] leaseFeeds;
		mCountries = originalCountries;
		originalFeeds = new ArrayList<List<String>>();
		String[] sources = res.getStringArray(R.array.supportedLocalizationsFeeds);
		for (int i = 0; i < originalCountries.size(); i++) {
			// Each sources entry names another array, which is read in triples. Only the first two
			// items of each triple, key and title, are kept. A trailing incomplete triple is
			// dropped by the integer division: 7 entries give 2 feeds.
			leaseFeeds = res.getStringArray(res.getIdentifier(sources[i + 1],"array", context.getPackageName()));
			List<String> feeds = new ArrayList<String>(leaseFeeds.length / 3);
			for (int j = 0; j < leaseFeeds.length / 3; j++) {
				feeds.add(leaseFeeds[j * 3]);
				feeds.add(leaseFeeds[j * 3 + 1]);
			}			
			originalFeeds.add(feeds);// Feed keys and titles
		}		
		mFeeds = originalFeeds;	
		String fontSizeStr = prefs.getString("fontSize", "-1");
		// A missing or unparsable preference leaves fontsize at -1, which sends it to the default
		// branch below.
		if (!"-1".equals(fontSizeStr)) {
			try {
				float val = Integer.parseInt(fontSizeStr);
				fontsize = val;
			} catch (Exception e) {
			}
		}
		if (fontsize != -1) {
			fontsize += 2;
		} else {
			// A fresh TextView's size in pixels divided by scaledDensity gives sp: 42 px at scale
			// 3 gives 14, which becomes 16 after the +2.
			final float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
			float pixels = new TextView(mContext).getTextSize();
			fontsize = (pixels / scale) + 2;// Get default
		}
		
	}	
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return mFeeds.get(groupPosition).get(childPosititon * 2 + 1);
	}	
	public String getChildPrefKey(int groupPosition, int childPosition) {
		return mFeeds.get(groupPosition).get(childPosition * 2);
	}	
	@Override
   public long getChildId(int groupPosition, int childPosition) {
		// Ids stay distinct while each group has fewer than 1000 children; for example, group 2,
		// child 5 gives 2005.
		return groupPosition * 1000 + childPosition;
	}	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final String childText = (String) getChild(groupPosition, childPosition);
 
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.activity_country_feed_list_item, null);
		}
		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);	
		txtListChild.setText(childText);
		txtListChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.feedCheckBox);
		// The old listener is removed before setChecked, so a recycled row does not fire the
		// previous feed's listener and write its preference.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(prefs.getBoolean(getChildPrefKey(groupPosition, childPosition), false));
		final String childPrefKey = getChildPrefKey(groupPosition, childPosition);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(childPrefKey, isChecked);
				// commit writes synchronously before ensureFeedIsInEnabledSet is called with the
				// same key.
				editor.commit();
				FeedSettings.ensureFeedIsInEnabledSet(mContext, prefs, childPrefKey);
				MyLog.d("FASTNEWS", "OnChecked : " + childPrefKey + " val: " + Boolean.toString(isChecked));
			}
		});		
		return convertView;		
	}	
	@Override
	public int getChildrenCount(int groupPosition) {
		return mFeeds.get(groupPosition).size() / 2;
	}	
	@Override
	public Object getGroup(int groupPosition) {
		return mCountries.get(groupPosition);
	}	
	@Override
	public int getGroupCount() {
		return mCountries.size();
	}	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final String lang = (String) getGroup(groupPosition);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.activity_country_feed_list_group, null);
		}
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(lang);
		// Group headers are 2 sp larger than feed rows.
		lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize + 2);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
	
	public void filterText(String filterStr) {
		//update all feeds
		if (filterStr != null && !"".equals(filterStr)) {
			String lowerCaseStr = filterStr.toLowerCase();
			mCountries = new ArrayList<String>();
			mFeeds = new ArrayList<List<String>>();
			for (int i = 0; i < originalCountries.size(); i++) {
				ArrayList<String> filteredFeeds = new ArrayList<String>();
				List<String> feeds = originalFeeds.get(i);
				// keep key/title pairs together, matching on the title
				for (int j = 0; j + 1 < feeds.size(); j += 2) {
					if (feeds.get(j + 1).toLowerCase().contains(lowerCaseStr)) {
						filteredFeeds.add(feeds.get(j));
						filteredFeeds.add(feeds.get(j + 1));
					}
				}
				if (filteredFeeds.size() > 0) {
					mCountries.add(originalCountries.get(i));
					mFeeds.add(filteredFeeds);
				}
			}
			notifyDataSetChanged();
		}else{
			//reset FilterString
			if (mCountries != originalCountries || mFeeds != originalFeeds){
		    mCountries = originalCountries;
			mFeeds = originalFeeds;
			notifyDataSetChanged();
			}			
		}
	}
}
