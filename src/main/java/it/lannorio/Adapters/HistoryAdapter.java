/*
 * Lists the reading history newest first from a Realm query that loads asynchronously, and turns
 * row actions into calls on the shared ReadItemManager and the activity. The adapter is its own
 * click listener and registers with ReadItemManager, so a newly read url refreshes only its own
 * row. Every action first checks the position against the loaded results, because taps can arrive
 * before or while a query delivers. Each star or read-later change is reported to the activity and
 * logged as an analytics event.
 */
package it.lannorio.Adapters;

import android.app.Activity;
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

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import io.realm.Sort;

public class HistoryAdapter extends FeedBaseAdapter implements ReadItemManager.ReadItemListener, OnItemClickListener {
    /**
     * Live results, null until the first async delivery, and reassigned on every change the query
     * reports.
     */
    private RealmResults items;
    private float fontsize = -1;
    private RoundedCornersTransformation roundCorners;
    private final int imageWidth;
    private int idx;
    private String imgPosition;
    private String appTheme;
    private final ThemeVariables themeVariables;

    /**
     * Logs the screen event, starts the history query, then registers for read-item notices and
     * makes this adapter its own click listener.
     */
    public HistoryAdapter(Activity a) {
        activity = (LannorioRssReaderActivity) a;

        themeVariables = new ThemeVariables(a);

        MobileServices.getInstance(a).AnalyticsLogEvent(a, "history_screen", null);

        // items is still null here, so loadItems only starts the query and sends no notify.
        loadItems();

        imageWidth = a.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);

        ReadItemManager.getInstance().addReadItemListeners(this);
        this.setOnItemClickListener(this);
    }

    @Override
    public int getItemCount() {
        if(items != null)
        {
            return items.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, not items, so a reread item that moves to the top changes the ids
        // of the rows it passes.
        return position;
    }

    @Override
    public void loadItems() {
        // The old results lose their listeners first, so they cannot call back later and overwrite
        // the new query's results.
        if (items != null) {
            items.removeAllChangeListeners();
            items = null;
            notifyDataSetChanged();
        }

        // fetch asynchronously then notify
        Realm realm = ReadItemModel.getReadItemRealm();
        if (realm!= null) {
            realm.where(ReadItemModel.class)
                    .sort("ts", Sort.DESCENDING)
                    .findAllAsync()
                    .addChangeListener(new OrderedRealmCollectionChangeListener() {
                        @Override
                        public void onChange(Object o, OrderedCollectionChangeSet changeSet) {
                            RealmResults newReadItems = (RealmResults) o;

                            // The same live results come back on every change (a reread item moves
                            // to the top with the size unchanged), so the list refreshes each time.
                            items = newReadItems;
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    @Override
    public void newItemRead(String url) {
        // Without loaded results everything is refreshed. Otherwise only the first row with the
        // matching url is redrawn: for urls [a, b, c], reading b redraws row 1, and an unknown url
        // redraws nothing.
        if (items == null) {
            notifyDataSetChanged();
        } else {
            for (int i = 0; i < items.size(); i++) {
                ReadItemModel item = (ReadItemModel) items.get(i);
                // Rows without a url are skipped instead of failing the comparison.
                if (item == null || item.realmGet$url() == null) continue;
                if (item.realmGet$url().equals(url)) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemReadLater(int pos, boolean isLater) {
        if (items == null || items.size() <= pos) { // race - user clicking over async data loading
            return;
        }
        ReadItemManager ris = ReadItemManager.getInstance();
        NewsItem item = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(pos));
        boolean error;
        if (isLater) {
            // readLater returns true when the write failed, and that is passed on to the activity
            // as the error flag of its notice.
            error = ris.readLater(item, true);
        } else {
            error = ris.readLater(item, false);
        }
        // isLater true marks the item and false unmarks it; the activity gets the same flag back
        // with the error result.
        activity.notifyItemReadLater(isLater, error);

        try {
            JSONObject articleJSON = new JSONObject();
            articleJSON
                    .put("article_title", item.title)
                    .put("sponsored", false)
                    .put("browsed_from", "history")
                    .put("source", item.newsfeed)
                    .put("unmark", !isLater);
            // "unmark" is true for removals, and browse_depth is added only for non-negative
            // positions.
            if (pos > -1) {
                articleJSON.put("browse_depth", pos);
            }
            MobileServices.logEvent(activity, "article:saved_to_read_later", articleJSON);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemStarred(int pos, boolean isStarred) {
        if (items == null || items.size() <= pos) { // race - user clicking over async data loading
            return;
        }
        ReadItemManager ris = ReadItemManager.getInstance();
        NewsItem item = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(pos));
        // The star path checks the converted item for null; the read-later path above does not.
        if (item != null) {
            boolean error;
            if (isStarred) {
                error = ris.star(item, true);
            } else {
                error = ris.star(item, false);
            }
            activity.notifyItemStarred(isStarred, error);

            try {
                JSONObject articleJSON = new JSONObject();
                articleJSON
                        .put("article_title", item.title)
                        .put("sponsored", false)
                        .put("browsed_from", "history")
                        .put("source", item.newsfeed)
                        .put("from_menu", false)
                        .put("unmark", !isStarred);
                if (pos > -1) {
                    articleJSON.put("browse_depth", pos);
                }
                MobileServices.logEvent(activity, "article:saved_to_favorites", articleJSON);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // With no convertible item, the activity is still notified, reporting an error.
            activity.notifyItemStarred(isStarred, true);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Both click variants end in the position-only one, which ignores the view.
        onItemClick(pos);
    }

    @Override
    public void onItemClick(int pos) {
        // An out-of-range tap is ignored without any notice.
        if (items != null && items.size() > pos) {
            ReadItemModel item = (ReadItemModel) items.get(pos);
            activity.showNewsItem(Utils.newsItemFromReadItemModel(item));
        }
    }

    @Override
    public void onItemShare(View view, int pos) {
        onItemShare(pos);
    }

    @Override
    public void onItemShare(int pos) {
        if (items == null || items.size() <= pos) { // race - user clicking over async data loading
            return;
        }
        ReadItemModel item = (ReadItemModel) items.get(pos);
        // The share is tagged as coming from history, with the row position and false passed
        // along.
        if (item != null) {
            activity.share(item.realmGet$Title(), item.realmGet$url(), "history", pos, false);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // The constructor passes this adapter, so by default row clicks come back into its own
        // handlers.
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ListViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Row layout and inflater come from the theme settings; the holder is given this adapter.
        View itemLayoutView = themeVariables.inflater.inflate(themeVariables.rowLayout, parent, false);
        ListViewHolder vh = new ListViewHolder(this, itemLayoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on holders from onCreateViewHolder being FeedBaseViewHolder instances;
        // any other holder throws ClassCastException.
        onBindViewHolder((FeedBaseViewHolder) holder, position);
    }

    public void onBindViewHolder(FeedBaseViewHolder row, int pos) {
        // guard against various race conditions
        if (items == null || items.size() <= pos) {
            return;
        }
        
        ReadItemModel item = (ReadItemModel) items.get(pos);
        if (item == null) {
            return;
        }

        // Text, image and theme styling of the row are delegated to ThemeVariables.
        themeVariables.bindViewHolderThemed(activity, themeVariables, row, item, false);

        // click behavior
        if (item.realmGet$url() != null) {
            // Only rows with a url get a click handler; other rows drop the one a recycled view
            // had, so they don't open its article.
            row.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show news item
                    NewsItem newsItem = new NewsItem();
                    newsItem.title = item.realmGet$Title();
                    newsItem.link = item.realmGet$url();
                    newsItem.newsfeed = item.realmGet$Feed();
                    newsItem.date = item.realmGet$PubDate();
                    newsItem.mlink = item.realmGet$murl();
                    // item and pos are those captured at bind time; the NewsItem is built from the
                    // live item's fields when the click happens, and a recycled row gets a fresh
                    // listener on its next bind.
                    activity.showNewsItem(newsItem, "history", pos);
                }
            });
        } else {
            row.row.setOnClickListener(null);
        }
    }
}
