/*
 * Supplies one ViewPager page per entry of the activity's state.feeds. Each page holds that feed's
 * item list, a progress bar and a message label. When the network is down, a page shows a
 * no-connection message. When the feed already has items, the page reuses its adapter; otherwise a
 * FeedTask is started and the progress bar is shown. Page titles come from the feed titles.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.lannorio.utils.Utils;

public class FeedsAdapter extends PagerAdapter {
	LannorioRssReaderActivity activity;
	private LayoutInflater mInflater;
	
	public FeedsAdapter(Context context, LannorioRssReaderActivity activity) {
		this.activity = activity;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		container.removeView((View) obj);
	}
	
	@Override
	public int getCount() {
		return this.activity.state.feeds.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View rootView = this.mInflater.inflate(R.layout.single_feed, null);
		ListView feedListView = (ListView) rootView.findViewById(R.id.list);
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		TextView labelTextView = (TextView) rootView.findViewById(R.id.textLabel);
		// Connectivity is checked only when a page is built, so an offline page stays that way
		// until the pager builds it again.
		if (!Utils.isNetworkAvailable(this.activity)) {
			labelTextView.setText("no Internet connection available");
			labelTextView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			feedListView.setVisibility(View.GONE);
		} else {
			labelTextView.setVisibility(View.GONE);
			feedListView.setVisibility(View.VISIBLE);

			final FeedInfo feedInfo = this.activity.state.feeds.get(position);
			// A missing adapter, missing data, missing item list or empty list each start a fresh
			// fetch. The new FeedTask replaces any earlier one whenever the page is built.
			if (feedInfo.singleFeedAdapter == null || feedInfo.feedData == null || feedInfo.feedData.feed == null || feedInfo.feedData.feed.size() <= 0) {
				this.activity.state.feeds.get(position).feedTask = new FeedTask(this.activity, position, this.activity.state.feeds.get(position).getExtraParams());
				feedInfo.feedTask.execute(this.activity.state.feeds.get(position).FeedURL);
				feedListView.setAdapter(null);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				feedListView.setAdapter(feedInfo.singleFeedAdapter); 
				feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentListView, View view, int feedIndex, long itemId) {
						// Both the page position and the tapped item index are passed, so the
						// activity can find the feed and then the item.
						FeedsAdapter.this.activity.showNewsItem(position, feedIndex);
					}
				});
				progressBar.setVisibility(View.GONE);
			}
		}
		// The tag records the page position on the page view.
		rootView.setTag(position);
		container.addView(rootView);
		return rootView;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return this.activity.state.feeds.get(position).FeedTitle;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// instantiateItem returns the root view itself, so identity is the right match.
		return view == obj;
	}
}
