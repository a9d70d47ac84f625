/*
 * Backs a drag-sort list of the user's enabled feeds, one row per name from the comma-separated
 * "EnabledFEEDS" preference, with descriptions taken from FeedSettings.feedData. The array
 * FeedOrder is the shared state: getCount, getItem, getView, drop and saveFeedsOrder all read or
 * rewrite it. A drop only reorders that array in memory and tells the order listener, and the
 * order is written back under feedKey only when saveFeedsOrder runs. Removing a feed from a row's
 * button first saves the current order, then replaces FeedOrder with the list that
 * FeedSettings.removeFromFeedKey returns.
 */
package it.lannorio.feedsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.util.HashMap;

public class FeedSettingsAdapter extends BaseAdapter implements DragSortListView.DropListener,
		DragSortListView.RemoveListener, View.OnClickListener{
	
	// Legacy feed handling; always disabled
	private boolean oldcode = false;
	/**
	 * Copied from FeedSettings in the constructor, or set by getFeedsInfo when more than one
	 * language is supported; getView hides each row's remove button while it is false.
	 */
	private boolean removeButton = false;
	/**
	 * Preference key that saveFeedsOrder writes the joined order to; the constructor sets it to
	 * "EnabledFEEDS".
	 */
	private String feedKey;
	
	/**
	 * Caches a row's views together with the feed name the row was built for, so getView can tell
	 * when a recycled row belonged to another feed.
	 */
	public static class viewHolder {
    	TextView tvName;
    	TextView tvDesc;
    	View drag;
    	String fName;
    	
	}
	
	private LayoutInflater mInflater;
	/**
	 * Flat array read in triples, the first of each triple being a feed name; only getFeedsInfo
	 * fills it.
	 */
	private String[] feedsInfo; 
	/**
	 * Maps a feed name to the first string of its feedData entry; feeds with no entry, or an empty
	 * one, have no key here.
	 */
	HashMap<String, String> feedDescs;
	private FeedSettingsOrderChangeListener orderChangeListener;
	/**
	 * Null when the stored preference is missing or empty, which makes getCount return 0; after a
	 * removal it is replaced by a new array rather than edited.
	 */
	String[] FeedOrder;
	private Context context; 
	private SharedPreferences prefs;
    
	public FeedSettingsAdapter(Context c) {
		this.context = c; 
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext());
        MyLog.d("preferences", "FeedSettingsAdapter constructor");
        feedDescs = new HashMap<String, String>();
        
        if(oldcode){
	        getFeedsInfo();
	        FeedOrder = new String[feedsInfo.length / 3]; // entries come in triples, the first is the feed name
	        // Fill FeedOrder
	        for (int i=0; i < feedsInfo.length; i+= 3){
	        	feedDescs.put(feedsInfo[i], feedsInfo[i + 1]);
	        }
	    	int j=0;
			String savedFeedOrder = prefs.getString(feedKey, null);
			
			// validate saved Feedsetting
	    	if(savedFeedOrder == null || (savedFeedOrder.split(",").length > (feedsInfo.length / 3))){
	    		savedFeedOrder = feedsInfo[0];
	    		for (int i=3; i < feedsInfo.length; i+= 3){
					savedFeedOrder += "," + feedsInfo[i];
				}
				SharedPreferences.Editor ed = prefs.edit();
	    		ed.putString(feedKey, savedFeedOrder);
	    		ed.commit();
	    	}

			for (String f : savedFeedOrder.split(",") ){
				FeedOrder[j] = f;
				j++;
			}
        } else { // newcode
        	FeedSettings fs = new FeedSettings(c);
    		feedKey = "EnabledFEEDS";
    		removeButton = fs.removeButton;
			// The default "" makes a missing key behave the same as an empty list, so both leave
			// FeedOrder null.
			String allFeeds = prefs.getString("EnabledFEEDS", "");
			if (allFeeds!= null && !"".equals(allFeeds)){ //found some feeds
				// For example, "BBC,CNN" gives two rows in that order, and the array is used
				// directly as the list order.
				String[] ff = allFeeds.split(","); 
				FeedOrder = ff;
		    	// populate feedDescription from feedData
		    	if(fs.feedData != null){
		    		for (String f : ff){
		    			if(f != null){
		    				String[] descr = fs.feedData.get(f);
		    				MyLog.d("Settings", "f: "+ f);
		    				if(descr != null && descr.length > 0){
		    					MyLog.d("Settings", "f: "+ fs.feedData.get(f)[0]);
		    					feedDescs.put(f, fs.feedData.get(f)[0]);
		    				}
		    			}
				    }
		    	}
			}
        }
	}
	
	/**
	 * Each feed name doubles as a boolean preference key, and the result is true as soon as one
	 * listed feed is stored as true.
	 */
	public boolean checkValidPreferences(){
		boolean result = false;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	if (oldcode){
    		for (int j=0; j < feedsInfo.length;j+=3){
    			if(p.getBoolean(feedsInfo[j], false)){
    				result = true;
    				break;
    			}
    		}    		
    	} else { // newcode
    		// FeedOrder holds one key per feed, so every entry is checked; with no feeds stored it
    		// is null and none is enabled.
    		for (int j=0; FeedOrder != null && j < FeedOrder.length;j++){
    			if(p.getBoolean(FeedOrder[j], false)){
    				result = true;
    				break;
    			}
    		}
    	}
    	return result;
	}

	@Override
	public void drop(int from, int to) {
		String temp;
		if(from < to){
			temp = FeedOrder[from];
			for(int i = from; i< to; i++){
				FeedOrder[i] = FeedOrder[i+1];
			}
			FeedOrder[to] = temp;
			notifyDataSetChanged();
		} else if (to < from){
			temp = FeedOrder[from];
			for(int i = from; i> to; i--){
				FeedOrder[i] = FeedOrder[i-1];
			}
			FeedOrder[to] = temp;
			notifyDataSetChanged();
		}
		// Nothing is persisted here; the listener decides whether to call saveFeedsOrder.
		if(orderChangeListener!=null){
			
			orderChangeListener.onOrderChanged();
		}
	}

	@Override
	public int getCount() {
		if(oldcode){
			if(feedsInfo == null){
				return 0;
			} else {
				return feedsInfo.length / 3 ;
			}
		} else {// newcode
			if(FeedOrder == null){
				return 0;
			} else {
				return FeedOrder.length ;
			}
		}
	}

	/**
	 * Looks up the "supportedLanguagesValues" array by name and does nothing when it is not found
	 * (id 0). The "Language" preference is split on ';'. One entry takes the single-language path,
	 * keyed by the detected locale's preference name or "RSSFEEDS". Several entries take the
	 * multi-language path, keyed by the whole language string.
	 */
	public void getFeedsInfo(){
		int id = context.getResources().getIdentifier("supportedLanguagesValues", "array", context.getPackageName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext());
		MyLog.d("preferences", "getFeedsInfo");
		if (id != 0){
			String[] languages = context.getResources().getStringArray(id);
			MyLog.d("preferences", "getFeedsInfo " +languages.length);
			if(languages.length > 0){
				if(languages.length > 1){
					removeButton = true;
				}
				String language = prefs.getString("Language", "");
				MyLog.d("Pref Settings language", language);
				// For example, "it;en" gives two entries and the multi-language path, while an
				// empty setting gives one empty entry and the single-language path.
				String[] Lang = language.split(";");
				String allFeeds = null;
				if(Lang.length < 2){
					String singlelang = Lang[0];
					LocaleDetect.DetectedLocale l = LocaleDetect.autoDetectLocale(context, singlelang);
					// singleLanguage case
					String feedKeyLocale = "RSSFEEDS";
					String feedresname = "feedsInfo_no_loc";
					if(l != null){
						feedKeyLocale = l.rssFeedsPrefName ;
						feedresname = l.feedResName ;
					}
					context.getResources().getStringArray(R.array.supportedLocalizationsFeeds);
					feedKey = feedKeyLocale;
					feedsInfo = context.getResources().getStringArray(context.getResources().getIdentifier(feedresname, "array", context.getPackageName()));
					allFeeds = prefs.getString(feedKeyLocale, null);
			    	SharedPreferences.Editor ed = prefs.edit();
					if(allFeeds!= null){		
						// A feed counts as new only when no preference exists under its name. A
						// feed the user stored as false is therefore not added again, and each new
						// one is appended, enabled and committed as it is found.
						for (int j=0; j < feedsInfo.length;j+=3){
			    			if(!prefs.contains(feedsInfo[j])){
			    				allFeeds += "," + feedsInfo[j];
			    				ed.putBoolean(feedsInfo[j], true);
			    				ed.putString(feedKeyLocale, allFeeds);
			    				ed.commit();
			    			}
			    		}
						
					} else { // allFeeds == null
			    		// When there is no stored list, the first name of every triple is joined
			    		// with commas and enabled, e.g. triples starting at 0 and 3 give
			    		// "name0,name3".
			    		String feeds = feedsInfo[0];
						ed.putBoolean(feedsInfo[0], true);
			    		for (int j=3; j < feedsInfo.length;j+=3){
			    			feeds += "," + feedsInfo[j];
			    			ed.putBoolean(feedsInfo[j], true);
			    		}
			    		ed.putString(feedKeyLocale, feeds);
			    		ed.commit();
					}
				} else { // multiLanguage case
					feedKey = language;
					String feeds = prefs.getString(language, null);
			    	SharedPreferences.Editor ed = prefs.edit();
					if(feeds != null){		
						// a language without detected locale reuses the previous resource name
						String mfeedresname = "feedsInfo_no_loc";
						for (String lang : Lang){
							LocaleDetect.DetectedLocale mloc = LocaleDetect.autoDetectLocale(context, lang);
							if(mloc != null){
								mfeedresname = mloc.feedResName;
							}
					    	String[] helpFeed = context.getResources().
					    			getStringArray(context.getResources().
					    					getIdentifier(mfeedresname, "array", context.getPackageName()));
							for (int j=0; j < helpFeed.length;j+=3){
				    			if(!prefs.contains(helpFeed[j])){
				    				feeds += "," + helpFeed[j];
				    				ed.putBoolean(helpFeed[j], true);
				    				ed.putString(language, feeds);
				    				ed.commit();
				    			}
				    		}
					    	// Arrays are appended per language, and onto any feedsInfo left by an
					    	// earlier call, so feedsInfo ends up holding every language's triples
					    	// in the order of Lang.
					    	if(feedsInfo == null){
					    		feedsInfo = helpFeed;
					    	} else {
					    		feedsInfo = Utils.concat(feedsInfo,helpFeed);
					    	}
						}
						
					} else { // feeds == null
						feeds = "";
						// a language without detected locale reuses the previous resource name
						String feedresname = "feedsInfo_no_loc";
						for (String lang :Lang){
							MyLog.d("PrefsMulti", "lang: " + lang);
							LocaleDetect.DetectedLocale l = LocaleDetect.autoDetectLocale(context, lang);
							if(l != null){
								feedresname = l.feedResName;
							}
					    	String[] helpFeed = context.getResources().
					    			getStringArray(context.getResources().
					    					getIdentifier(feedresname, "array", context.getPackageName()));
				    		// The very first name starts the string, so it has no leading comma;
				    		// later languages' names are appended after a comma.
				    		if("".equals(feeds)){
				    			feeds = helpFeed[0];
				    		}else {
				    			feeds += "," + helpFeed[0];
				    		}
				    		ed.putBoolean(helpFeed[0], true);
				    		for (int j=3; j < helpFeed.length;j+=3){
				    			feeds += "," + helpFeed[j];
				    			ed.putBoolean(helpFeed[j], true);

				    		}
				    		if(feedsInfo == null){
				    			feedsInfo = helpFeed;
				    		} else {
				    			feedsInfo = Utils.concat(feedsInfo,helpFeed);
				    		}

						}
						
			    		// Here feedKey is the full language string, so each combination of
			    		// languages keeps its own stored list.
			    		ed.putString(feedKey, feeds);
			    		MyLog.d("FASTNEWS", "feedKeys not null " + feeds);

			    		ed.commit();
					}
				}
			}
		}
	}

	@Override
	public Object getItem(int position) {
		if(oldcode){
			if(feedsInfo == null){
				return null;
			} else {
				return feedsInfo[position*3];
			}
		} else  { // newcode
			if(FeedOrder == null){
				return null;
			} else {
				return FeedOrder[position];
				
			}
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final String myFeed;
    	if(convertView == null){
    		convertView = mInflater.inflate(R.layout.feedsettings_list_item, null);
    	}
    	viewHolder holder = (viewHolder) convertView.getTag();
    	String fName;
    	// A holder is rebuilt when the recycled view has none, or when its cached name differs
    	// from the feed at this position.
    	if (holder == null || (fName = holder.fName) == null || !fName.equals(FeedOrder[position])){
    		holder = new viewHolder();
    		holder.tvName = (TextView) convertView.findViewById(R.id.feedName);
    		holder.tvDesc = (TextView) convertView.findViewById(R.id.feedDescription);
    		holder.drag = convertView.findViewById(R.id.drag);
    		holder.fName = FeedOrder[position];
    		convertView.setTag(holder);
    	}
        holder.tvName.setText(FeedOrder[position]);
        holder.tvDesc.setText(feedDescs.get(FeedOrder[position]));
        // The listener only shows a toast. The list view starts the drag only when the handle
        // leaves it the touch, so the handle is made not clickable again and the toast stays off.
        holder.drag.setOnClickListener(this);
        holder.drag.setClickable(false);

        // Captured by the dialog callbacks, so a confirmation removes the feed this row showed
        // when it was bound.
        myFeed = FeedOrder[position];
    	// Looked up on each call instead of being cached in the holder.
    	ImageButton removeFeedItem = (ImageButton)convertView.findViewById(R.id.removeFeedItem);
    	if(!removeButton ){
    		removeFeedItem.setVisibility(View.GONE);
    	} else {
    	removeFeedItem.setOnClickListener(
				new View.OnClickListener()
				{

	    			@Override
					public void onClick(View v) {
	    		        new AlertDialog.Builder(context)
	    		            .setIcon(android.R.drawable.ic_dialog_alert)
	    		            .setTitle(R.string.SettingsRemoveFeed)
	    		            .setMessage(String.format(context.getResources().getString(R.string.SettingsRemoveFeedMessage), myFeed))
	    		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Writes the on-screen order before the removal, so that the
                                    // stored order matches any drags done before removeFromFeedKey
                                    // runs.
                                    saveFeedsOrder();
                                    String fo = FeedSettings.removeFromFeedKey(context, myFeed);
                                    // When removeFromFeedKey returns null, FeedOrder and the list
                                    // stay as they were.
                                    if(fo != null){
                                        FeedOrder = fo.split(",");
                                        notifyDataSetChanged();
                                    }
                                }
                            })
	    		            .setNegativeButton(android.R.string.no, null)
	    		            .show();
						}
				}
		);
    	}
        return convertView ;
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.drag){
			Toast.makeText(context, R.string.toast_drag_icon_to_change_order, Toast.LENGTH_SHORT).show();
		}
	}	

	
	@Override
	public void remove(int which) {
		if (which >= 0 && which < FeedOrder.length){
		}
	}
    
	/**
	 * Joins FeedOrder with commas, e.g. [B,C,A] becomes "B,C,A", and commits the result at once.
	 * FeedOrder must be non-null and non-empty, because its first entry is read without a check.
	 */
	public void saveFeedsOrder(){
		SharedPreferences.Editor ed = prefs.edit();
		String order = FeedOrder[0];
        for (int i = 1; i<FeedOrder.length; i++){
        	order +="," + FeedOrder[i];
        }
		ed.putString(feedKey, order);
		ed.commit();
	    MyLog.d( "Feed Settings", "saveFeedsOrder " + feedKey + ": " + order);
	}

	/**
	 * @return the orderChangeListener
	 */
	public FeedSettingsOrderChangeListener getOrderChangeListener() {
		return orderChangeListener;
	}

	/**
	 * @param orderChangeListener the orderChangeListener to set
	 */
	public void setOrderChangeListener(
			FeedSettingsOrderChangeListener orderChangeListener) {
		this.orderChangeListener = orderChangeListener;
	}
	
}
