package it.lannorio.newsengine;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.lannorio.Adapters.SingleFeedAdapter;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.models.FeedData;
import it.lannorio.models.FeedItem;
import it.lannorio.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads one feed off the UI thread and stores the result in the activity's feed list at position
 * idx. Every failure is turned into a one-item feed whose title is the error message.
 */
public class FeedTask extends AsyncTask<String, Void, FeedData>  {
	
	private LannorioRssReaderActivity activity;
	private String errorMessage;
	private int idx;
	private Exception lastException;
	private SwipeRefreshLayout rl;

    /**
     * The activity must be a LannorioRssReaderActivity, or the cast in attach throws
     * ClassCastException.
     */
    public FeedTask(Activity activity, int idx) {
        super();
        this.lastException = null;
        this.activity =null;
        attach(activity);
        this.idx = idx;
        this.errorMessage = activity.getString(R.string.FeedError);
        this.rl = null;

    }
    
    public FeedTask(Activity activity, int idx, SwipeRefreshLayout rl) {
        super();
        this.lastException = null;
        this.activity =null;
        attach(activity);
        this.idx = idx;
        this.errorMessage = activity.getString(R.string.FeedError);
        this.rl = rl;
    }

	private void attach(Activity activity) {
        this.activity = (LannorioRssReaderActivity)activity;
    }
	
	private void detach() {
		this.activity = null;
	}

    
	@Override
	public FeedData doInBackground(final String... strings) {
		FeedData feedData = null;
		try {
				String feedURL = strings[0];
				String feedRequest = null;
				try {
					feedRequest = Utils.getURLFromMirrors(activity, feedURL);
				}
				catch (Exception e) {
					e.printStackTrace();
					this.lastException = e;
					// A fetch failure becomes a valid JSON feed so parsing below still runs.
					// Keeping this.lastException set makes onPostExecute leave the stored feed
					// untouched.
					feedRequest = "{ \"feed\": [{\"link\": \"\", \"title\": \""+this.errorMessage+"\"}], \"returnMessage\": \"\", \"returnCode\": 0}";
				}
				catch (OutOfMemoryError e) {
					// An OutOfMemoryError does not set this.lastException, so this error feed
					// replaces the stored one.
					System.gc();
					feedRequest = "{ \"feed\": [{\"link\": \"\", \"title\": \""+this.errorMessage+"\"}], \"returnMessage\": \""+this.errorMessage+"\", \"returnCode\": 0}";
				}

				if (feedRequest == null || feedRequest.isEmpty())
					feedRequest = "{ \"feed\": [{\"link\": \"\", \"title\": \""+this.errorMessage+"\"}], \"returnMessage\": \""+this.errorMessage+"\", \"returnCode\": 0}";

				// The reply must be a JSON object, or the cast throws and the outer catch builds
				// the error feed.
				JSONObject json = (JSONObject)new JSONTokener(feedRequest).nextValue();

				feedData = new FeedData(json.getInt("returnCode"), json.getString("returnMessage"));

				JSONArray jsonArray = json.getJSONArray("feed");
				feedData.feed = new ArrayList<>();

				for (int i=0; i<jsonArray.length(); i++){


					JSONObject item = jsonArray.getJSONObject(i);
					final Date pubDate;
					// The pubdate is epoch seconds held as a string. "1700000000" becomes
					// 1700000000000 ms, and "0" or a missing value means no date.
					if (item.has("pubdate") && !item.getString("pubdate").equals("0"))
						pubDate = new Date(Long.valueOf(item.getString("pubdate"))*1000);
					else pubDate = null;
					FeedItem feedItem = new FeedItem(item.getString("title"), item.getString("link"), pubDate, activity.pt);
					if (item.has("img")) feedItem.setImg(item.getString("img"));
					if (item.has("content")) feedItem.setContent(item.getString("content"));
					if (item.has("ampcontent")) feedItem.setAmpContent(item.getString("ampcontent"));
					if (item.has("summary")) feedItem.setSummary(item.getString("summary"));
					// A single "feedname" item marks the whole feed as multisite.
					if (item.has("feedname")) { //multisite
						feedItem.setCategory(item.getString("feedname"));
						feedData.multisite = true;
					} else if (item.has("tag")){ //singlesite
						feedItem.setCategory(item.getString("tag"));
					}

					if (item.has("mlink")) feedItem.mLink = item.getString("mlink");

					feedData.feed.add(feedItem);
				}
				// Reached only when parsing succeeded. It clears any error left by a fallback
				// path, so the parsed feed is published.
				this.lastException = null;
		} catch (Exception e) {
			// A parse failure still gives onPostExecute a one-item error feed, and
			// this.lastException keeps whatever value it had.
			feedData = new FeedData(0, "");
			feedData.feed = new ArrayList<>();
			FeedItem feedItem = new FeedItem(this.errorMessage, "", null, activity.pt);
			feedData.feed.add(feedItem);
		}

		return feedData;
	}

	@Override
	public void onPostExecute(FeedData fd){
		// This skips a fetch that failed or an index past the current list size, which can happen
		// if feeds changed while the task ran. The refresh spinner is still stopped below.
		if (lastException == null && idx < this.activity.state.feeds.size()) {
			this.activity.state.feeds.get(idx).feedData = fd;
			activity.state.feeds.get(idx).setLastUpdated(new Date()); // update last updated date


			// The oldest pubDate across the items goes to ReadItemManager. With no dated items, a
			// point one day before now is used instead.
			Date last = null;
			// find the oldest publication date
			for (FeedItem item : activity.state.feeds.get(idx).feedData.feed){
				if (item.PubDate != null && (last==null || last.after(item.PubDate)))
					last = item.PubDate;

			}
			//if not we are imposing one day delay
			last = last == null ? new Date(new Date().getTime() - (24*60*60*1000)) : last;


			//for read manager we always want the oldest date
			ReadItemManager.getInstance().updateOldestTime(last);

			/**
			 * Without native ads the adapter can be created here
			 */
			if (activity.mAdsImpl == null || !activity.mAdsImpl.isNativeEnabled())
				this.activity.state.feeds.get(idx).singleFeedAdapter = new SingleFeedAdapter(this.activity, idx);

            // Clearing the task reference comes before setFeed, so the feed is no longer seen as
            // loading.
            this.activity.state.feeds.get(idx).feedTask = null;
            this.activity.setFeed(idx);
		}

        if (rl!=null && rl.isRefreshing()) rl.setRefreshing(false);

		// This drops the activity reference so the finished task does not hold it.
		this.detach();
	}

}
