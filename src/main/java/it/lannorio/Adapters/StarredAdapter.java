/*
 * Lists read items that are starred, or whose lastStarred falls within the last two hours, newest
 * first, and handles their row actions. The constructor logs a screen event, starts the async
 * Realm load, registers with ReadItemManager, and makes the adapter its own click listener.
 * loadItems drops the old results and their listeners, then replaces items each time the async
 * query reports a change. Every row action indexes into items and does nothing when the index is
 * past the end. Star and read-later toggles go through ReadItemManager, report the outcome to the
 * activity, and log an analytics event.
 */
package it.lannorio.Adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.MobileServices;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.globals.ListViewHolder;
import it.lannorio.globals.ThemeVariables;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import io.realm.Sort;

public class StarredAdapter extends FeedBaseAdapter implements ReadItemManager.ReadItemListener, OnItemClickListener {
	private final int imageWidth;
	private float fontsize = -1f;
	private final ThemeVariables themeVariables;
	private String appTheme;
	private String imgPosition;
	private RoundedCornersTransformation roundCorners;
	/**
	 * These are the current Realm results, null until the async query first reports; they are kept
	 * raw and cast to ReadItemModel on each access.
	 */
	private RealmResults items;
	private int idx;

	public StarredAdapter(Activity act) {
		super.activity = (LannorioRssReaderActivity) act;
		themeVariables = new ThemeVariables(act);
		MobileServices.getInstance(activity).AnalyticsLogEvent(activity,"favorite_screen",null);
		ReadItemManager.getInstance();
		loadItems();
		imageWidth = act.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);

		ReadItemManager.getInstance().addReadItemListeners(this);

		// Row clicks route back to this adapter unless setOnItemClickListener replaces the
		// listener.
		onItemClickListener = this;
	}


	public static Date getGracePeriod() {
		// The cutoff is two hours before now: 2 * 60 * 60 * 1000 = 7,200,000 ms, so at 14:00 it
		// returns 12:00.
		return new Date(new Date().getTime()-(2 * 60 * 60 * 1000));
	}

	@Override
	public int getItemCount() {
		if (items != null)
			return items.size();
		else
			return 0;
	}

	@Override
	public void loadItems() {
		// Old listeners are removed so the previous query stops replacing items, and the list is
		// redrawn empty while the new query loads.
		if (items != null) {
			items.removeAllChangeListeners();
			items = null;
			notifyDataSetChanged();
		}
		final Realm r = ReadItemModel.getReadItemRealm();
		if (r != null) {
			Date grace_period = getGracePeriod();

			// The cutoff is computed once per load. An item whose lastStarred is one hour ago
			// matches even with isStarred false, while one three hours ago does not, until the
			// next loadItems.
			r.where(ReadItemModel.class)
					.equalTo("isStarred", Boolean.TRUE)
					.or()
					.greaterThan("lastStarred", grace_period)
					.sort("PubDate", Sort.DESCENDING)
					.findAllAsync()
					.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {

						@Override
						public void onChange(RealmResults<ReadItemModel> element, OrderedCollectionChangeSet changeSet) {
							// Every report, including the first load, replaces items and redraws
							// the whole list; the change set is not used.
							items = element;
							notifyDataSetChanged();

						}
					});

		}
	}

	@Override
	public void newItemRead(String link) {
		// With no results yet, the whole list is refreshed; otherwise only rows whose url equals
		// the link are refreshed.
		if (items == null)
			notifyDataSetChanged();
		else
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i) != null && ((ReadItemModel) items.get(i)).realmGet$url() != null &&
						((ReadItemModel) items.get(i)).realmGet$url().equals(link))
					notifyItemChanged(i);
			}	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
		onBindViewHolder((FeedBaseViewHolder) viewholder, position);
	}

	@Override
	public void onItemClick(View view, int idx) {
		onItemClick(idx);

	}

	@Override
	public void onItemReadLater(int idx, boolean checked) {
		if (items != null && items.size() > idx) {
			ReadItemManager rim = ReadItemManager.getInstance();

			NewsItem mItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(idx));
			boolean readItemDbResult;
			// The checked state is passed straight through as the flag, and the database result
			// goes to the activity.
			if (checked)
				readItemDbResult = rim.readLater(mItem, true);
			else
				readItemDbResult = rim.readLater(mItem, false);

			activity.notifyItemReadLater(checked, readItemDbResult);
			try {
				JSONObject params = new JSONObject();
				// Here unmark is the inverse of checked. Logging failures are only printed and do
				// not undo the database change already reported.
				params.put("article_title", mItem.title).put("sponsored", false).put("browsed_from", "starred_items").put("source", mItem.newsfeed).put("unmark", !checked);
				if (idx > -1)
					params.put("browse_depth", idx);
				MobileServices.logEvent(activity, "article:saved_to_read_later", params);
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onItemShare(View view, int idx) {
		onItemShare(idx);

	}


	@Override
	public void onItemStarred(int idx, boolean checked) {
		if (items != null && items.size() > idx) {
			ReadItemManager rim = ReadItemManager.getInstance();
			NewsItem mItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(idx));

			// When the item cannot be converted, the activity is told the star action failed
			// (the second argument is the error flag).
			if (mItem != null) {
				boolean readItemDbResult;
				if (checked)
					readItemDbResult = rim.star(mItem, true);
				else
					readItemDbResult = rim.star(mItem, false);
				activity.notifyItemStarred(checked, readItemDbResult);
				try {
					JSONObject params;
					params = new JSONObject();
					// This event mirrors the read-later one but marks from_menu as false.
					params.put("article_title", mItem.title).put("sponsored", false).put("browsed_from", "starred_items").put("source", mItem.newsfeed).put("from_menu", false).put("unmark", !checked);
					if (idx > -1)
						params.put("browse_depth", idx);
					MobileServices.logEvent(activity, "article:saved_to_favorites", params);
				} catch (JSONException | NullPointerException e) {
					e.printStackTrace();
				}

			} else
				activity.notifyItemStarred(checked, true);

		}

	}

	public void onBindViewHolder(FeedBaseViewHolder mViewHolder, int position) {
		if (items != null && items.size() > position) {
			final ReadItemModel tempNews = (ReadItemModel) items.get(position);
			if (tempNews != null) {
				themeVariables.bindViewHolderThemed(activity, themeVariables, mViewHolder, tempNews, false);
				// Only rows with a url get a click handler; null clears any handler left on a
				// recycled row.
				if (tempNews.realmGet$url() != null)
					mViewHolder.row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// Title, category and date turn light grey right away as visual
							// feedback before the item opens.
							mViewHolder.tv1.setTextColor(Color.LTGRAY);
							mViewHolder.tvCat.setTextColor(Color.LTGRAY);
							mViewHolder.tvDate.setTextColor(Color.LTGRAY);


							// This path builds the NewsItem by hand from five model fields and
							// calls the one-argument showNewsItem. onItemClick converts through
							// Utils instead and passes "starred_item" and the index.
							final NewsItem intentItem = new NewsItem();
							intentItem.title = tempNews.realmGet$Title();
							intentItem.link = tempNews.realmGet$url();
							intentItem.newsfeed = tempNews.realmGet$Feed();
							intentItem.date = tempNews.realmGet$PubDate();
							intentItem.mlink = tempNews.realmGet$murl();
							activity.showNewsItem(intentItem);

						}
					});
				else
					mViewHolder.row.setOnClickListener(null);
			}
		}

	}

	@Override
	public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = themeVariables.inflater.inflate(
				themeVariables.rowLayout, parent, false);
		return new ListViewHolder(this, v);
	}

	@Override
	public void onItemClick(int idx) {
		if (items != null && items.size() > idx) {
			activity.showNewsItem(Utils.newsItemFromReadItemModel((ReadItemModel) items.get(idx)), "starred_item", idx);

		}
	}

	@Override
	public void onItemShare(int idx) {
		if (items != null && items.size() > idx) {
			ReadItemModel ritem = (ReadItemModel) items.get(idx);
			if (ritem!= null)
				activity.share(ritem.realmGet$Title(), ritem.realmGet$url(), "starred_item", idx, false);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they follow the slot rather than the article.
		return position;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
		this.onItemClickListener = mItemClickListener;

	}

}
