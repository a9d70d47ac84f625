/*
 * Binds the items of one feed, chosen by index idx into activity.state.feeds, to RecyclerView rows
 * and places ad cards inside rows at configured positions. positionContainsAds reads the native
 * and Taboola position lists from Globals. getItemViewType uses it, so rows at ad positions are
 * created with an extra ad card at the top of the row root. onBindViewHolder first hides that
 * card, then asks NativeAds to fill it. The constructor registers the adapter with
 * ReadItemManager: newItemRead refreshes rows whose link matches, and removingFromView must be
 * called to unregister it.
 */
package it.lannorio.Adapters;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.Ads.NativeAds;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.globals.Globals;
import it.lannorio.globals.ListViewHolder;
import it.lannorio.globals.ThemeVariables;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.models.FeedInfo;
import it.lannorio.models.FeedItem;
import it.lannorio.newsengine.InstanceState;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;

public class SingleFeedAdapter extends FeedBaseAdapter implements ReadItemManager.ReadItemListener, InterfaceElement {
	/**
	 * This is the index of this adapter's feed in activity.state.feeds.
	 */
	private int idx;
	/**
	 * View types choose the row layout, while the POSITION_ codes returned by positionContainsAds
	 * say which ad kind, if any, belongs at a position.
	 */
	private final static int NEWS_ITEM_WITH_AD = 2;
	private final static int NEWS_ITEM = 1;
	private static final int POSITION_NATIVE = 1;
	private static final int POSITION_NOAD = 0;
	private static final int POSITION_TABOOLA = 2;
	public final ThemeVariables themeVariables;


	public SingleFeedAdapter(Activity act, int index) {
		idx = index;
		super.activity = (LannorioRssReaderActivity) act;
		themeVariables = new ThemeVariables(act);
		ReadItemManager.getInstance().addReadItemListeners(this);
	}

	@Override
	public int getItemCount() {
		// The count is just the feed size because ads are added inside news rows, not as extra
		// rows; ad positions therefore refer to item positions.
		if (activity.state != null && activity.state.feeds.get(idx) != null &&
				activity.state.feeds.get(idx).feedData != null &&
				activity.state.feeds.get(idx).feedData.feed != null)
			return activity.state.feeds.get(idx).feedData.feed.size();
		else
			return 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (positionContainsAds(position) == POSITION_NOAD) {
			return NEWS_ITEM;
		} else {
			return NEWS_ITEM_WITH_AD;
		}
	}

	@Override
	public void newItemRead(String link) {
		if (activity != null && activity.state != null && activity.state.feeds != null &&
				idx < activity.state.feeds.size() && activity.state.feeds.get(idx) != null &&
				activity.state.feeds.get(idx).feedData != null &&
				activity.state.feeds.get(idx).feedData.feed != null) {
			for (int i = 0; i < activity.state.feeds.get(idx).feedData.feed.size(); i++) {
				// Every row with a matching link is refreshed, so duplicate links each get a
				// notification.
				if (activity.state.feeds.get(idx).feedData.feed.get(i).Link.equals(link)) {
					notifyItemChanged(i);
				}
			}
		}
	}

	/**
	 * This is intentionally empty: items are read live from activity.state on each count and bind.
	 */
	@Override
	public void loadItems() {

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		onBindViewHolder((FeedBaseViewHolder) viewHolder, position);
	}

	public int positionContainsAds(int position) {
		Globals g = Globals.getInstance();
		ArrayList<Integer> NativeAdpos = g.adsConfigNativeAdsPosition;
		ArrayList<Integer> TaboolaAdpos = g.adsConfigTaboolaAdsPosition;

		// -- Native Ads
		if (NativeAdpos!=null && NativeAdpos.size()>0 && NativeAdpos.contains(position)) {
			return POSITION_NATIVE;
		}

		// -- Native - Taboola Ads
		if (TaboolaAdpos!=null && TaboolaAdpos.size()>0 && TaboolaAdpos.contains(position)) {
			return POSITION_TABOOLA;
		}

		return POSITION_NOAD;
	}

	@Override
	public String getScreenName() {
		return "single_feed";
	}

	@Override
	public void removingFromView() {
		ReadItemManager.getInstance().delReadItemListeners(this);

	}

	public void onBindViewHolder(FeedBaseViewHolder mViewHolder, int position) {
		if (activity.state != null && activity.state.feeds.get(idx) != null &&
				activity.state.feeds.get(idx).feedData != null &&
				activity.state.feeds.get(idx).feedData.feed != null) {
			FeedItem tempNews = activity.state.feeds.get(idx).feedData.feed
					.get(position);
			themeVariables.bindViewHolderThemed(activity, themeVariables, mViewHolder, tempNews, true);
			// The card is hidden before any ad request, so a recycled holder does not keep showing
			// an earlier ad.
			if (mViewHolder.ads_card != null)
				mViewHolder.ads_card.setVisibility(View.GONE);
			int adPos = positionContainsAds(position);
			if(adPos != POSITION_NOAD){
				if(mViewHolder.ads_card == null) {
					// This only logs; the ad request below still goes ahead with a null card.
					MyLog.d_always("LAYOUT", "Error ads card is null");
				}
				// NativeAds receives the feed index, the position, the card, and whether the slot
				// is Taboola rather than native.
				NativeAds.getInstance(activity).showNativeAd(activity, idx, position, mViewHolder.ads_card, adPos == POSITION_TABOOLA);
			}
		}
	}

	@Override
	public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = themeVariables.inflater.inflate(
				themeVariables.rowLayout, parent, false);
		ListViewHolder vh = new ListViewHolder(this, v);
		if(viewType == NEWS_ITEM_WITH_AD) {
			// The ad card is inflated without a parent and inserted at index 0, above the news
			// content in the row's root view.
			vh.ads_card = ((LinearLayout) themeVariables.inflater.inflate(
					themeVariables.nativeAdLayout, null));
			vh.rootView.addView(vh.ads_card, 0);
		}
		return vh;
	}

	@Override
	public boolean onOptionsItemSelected(LannorioRssReaderActivity activity, MenuItem menuItem) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int page, Menu menu) {
		return false;
	}
	@Override
	public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
		this.onItemClickListener = mItemClickListener;

	}
	@Override
	public long getItemId(int position) {
		// Item ids equal positions, so an id follows the slot rather than the article.
		return position;
	}
}
