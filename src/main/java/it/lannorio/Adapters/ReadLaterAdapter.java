/*
 * Backs the read-later list: a RecyclerView adapter over stored ReadItemModel rows that are marked
 * read-later or whose lastReadLater falls within the last two hours, newest publication date
 * first. loadItems runs the Realm query asynchronously and keeps a change listener that swaps in
 * fresh results and redraws. ReadItemManager calls newItemRead to redraw rows for a given URL. Row
 * taps, item clicks, read-later and star toggles go through ReadItemManager, tell the activity the
 * outcome, and log an analytics event with the row position as browse depth.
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

public class ReadLaterAdapter extends FeedBaseAdapter implements ReadItemManager.ReadItemListener, OnItemClickListener {

    private final int imageWidth;
    /**
     * Raw RealmResults of ReadItemModel; null until the first async callback and after loadItems
     * resets it, which getItemCount treats as an empty list.
     */
    private RealmResults items;
    private int idx;
    private RoundedCornersTransformation roundCorners;
    private final ThemeVariables themeVariables;
    private String imgPosition;
    private String appTheme;
    private float fontsize = -1;

    public ReadLaterAdapter(Activity activity) {

        this.activity = (LannorioRssReaderActivity) activity;
        themeVariables = new ThemeVariables(activity);

        MobileServices mobileServices = MobileServices.getInstance(activity);
        // Logs the screen view on every construction; the list then stays empty until the query
        // callback fires.
        mobileServices.AnalyticsLogEvent(activity, "readlater_screen", null);

        loadItems();
        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);

        // Registration makes ReadItemManager deliver newItemRead calls to this adapter.
        ReadItemManager.getInstance().addReadItemListeners(this);
        // Handles its own clicks by default until setOnItemClickListener replaces the listener.
        onItemClickListener = this;
    }

    public static Date getGracePeriod() {
        // Cutoff for the lastReadLater condition in loadItems: e.g. at 12:00 it is 10:00, so a row
        // with lastReadLater 11:30 matches even with isReadLater false.
        Date now = new Date();
        // two hours ago
        return new Date(now.getTime() - 7200000L);
    }

    public void loadItems() {
        // Detaches the old results' listeners so an earlier query no longer replaces items, and
        // empties the list meanwhile.
        if (items != null) {
            items.removeAllChangeListeners();
            items = null;
            notifyDataSetChanged();
        }
        Realm realm = ReadItemModel.getReadItemRealm();
        // Without a Realm the list stays empty.
        if (realm != null) {
            Date gracePeriod = getGracePeriod();
            // The listener stays attached, so every later change to matching rows replaces items
            // and redraws the whole list; the string field names must match ReadItemModel's Realm
            // fields.
            realm.where(ReadItemModel.class).equalTo("isReadLater", Boolean.TRUE).or().greaterThan("lastReadLater", gracePeriod).sort("PubDate", Sort.DESCENDING).findAllAsync().addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {
                @Override
                public void onChange(RealmResults<ReadItemModel> results, OrderedCollectionChangeSet changeSet) {
                    items = results;
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when rows are inserted or removed above.
        return position;
    }

    @Override
    public void newItemRead(String url) {
        // With no results there is nothing to match, so everything is redrawn; otherwise each row
        // whose URL equals url is redrawn, skipping null rows or URLs, and duplicate URLs are all
        // refreshed.
        if (items == null) {
            notifyDataSetChanged();
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == null || ((ReadItemModel) items.get(i)).realmGet$url() == null) {
                    continue;
                }
                if (((ReadItemModel) items.get(i)).realmGet$url().equals(url)) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Delegates to the typed overload; the cast requires holders from onCreateViewHolder to be
        // FeedBaseViewHolder instances.
        this.onBindViewHolder((FeedBaseViewHolder) holder, position);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        this.onItemClick(position);
    }

    @Override
    public void onItemReadLater(int position, boolean readlater) {
        // Positions at or beyond the current result count are ignored.
        if (items != null && items.size() > position) {
            ReadItemManager readItemManager = ReadItemManager.getInstance();
            NewsItem newsItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(position));
            // readLater's return value is treated as an error flag and handed to the activity;
            // unmark in the event records whether this was a removal.
            boolean error = readlater ? readItemManager.readLater(newsItem, Boolean.TRUE) : readItemManager.readLater(newsItem, Boolean.FALSE);
            activity.notifyItemReadLater(readlater, error);
            JSONObject data = new JSONObject();
            try {
                data.put("article_title", newsItem.title).put("sponsored", false).put("browsed_from", "read_later").put("source", newsItem.newsfeed).put("unmark", !readlater);
                // browse_depth is added only for non-negative positions.
                if (position > -1) {
                    data.put("browse_depth", position);
                }
                MobileServices.logEvent(activity, "article:saved_to_read_later", data);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemShare(View itemView, int position) {
        this.onItemShare(position);
    }

    public void onItemStarred(int position, boolean starred) {
        if (items != null && items.size() > position) {
            ReadItemManager readItemManager = ReadItemManager.getInstance();
            NewsItem newsItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(position));
            // If the model can't be converted, no star change is made.
            if (newsItem != null) {
                boolean error = starred ? readItemManager.star(newsItem, Boolean.TRUE) : readItemManager.star(newsItem, Boolean.FALSE);
                activity.notifyItemStarred(starred, error);
                JSONObject data = new JSONObject();
                try {
                    data.put("article_title", newsItem.title).put("sponsored", false).put("browsed_from", "read_later").put("source", newsItem.newsfeed).put("from_menu", false).put("unmark", !starred);
                    if (position > -1) {
                        data.put("browse_depth", position);
                    }
                    MobileServices.logEvent(activity, "article:saved_to_favorites", data);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // The activity is told the star change failed.
                activity.notifyItemStarred(starred, true);
            }
        }
    }

    public void onBindViewHolder(final FeedBaseViewHolder holder, final int depth) {
        // Guards against binding before results arrive or after they shrank.
        if (items == null || items.size() <= depth) {
            return;
        }
        final ReadItemModel item = (ReadItemModel)items.get(depth);

        if (null == item) {
            return;
        }

        // Themed binding of the row content is delegated to ThemeVariables.
        themeVariables.bindViewHolderThemed(activity, themeVariables, holder, item, false);

        // Only rows with a URL are clickable; the listener is cleared otherwise because a recycled
        // holder would keep the previous row's listener.
        if (item.realmGet$url() != null) {
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Greys the row's title, category and date at once, before the article opens.
                    holder.tv1.setTextColor(Color.LTGRAY);
                    holder.tvCat.setTextColor(Color.LTGRAY);
                    holder.tvDate.setTextColor(Color.LTGRAY);
                    final NewsItem newsItem = new NewsItem();
                    newsItem.title = item.realmGet$Title();
                    newsItem.link = item.realmGet$url();
                    newsItem.newsfeed = item.realmGet$Feed();
                    newsItem.date = item.realmGet$PubDate();
                    newsItem.mlink = item.realmGet$murl();
                    ReadItemManager readItemManager = ReadItemManager.getInstance();
                    // Opening an article clears its read-later flag before showing it with source
                    // read_later and the row depth.
                    readItemManager.readLater(newsItem, Boolean.FALSE);
                    activity.showNewsItem(newsItem, "read_later", depth);
                    JSONObject data = new JSONObject();
                    try {
                        // unmark is true because opening the article cleared the flag.
                        data.put("article_title", newsItem.title).put("sponsored", false).put("browsed_from", "read_later").put("source", newsItem.newsfeed).put("unmark", true);
                        if (depth > -1) {
                            data.put("browse_depth", depth);
                        }
                        MobileServices.logEvent(activity, "article:saved_to_read_later", data);
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            holder.row.setOnClickListener(null);
        }
    }

    @Override public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout comes from the theme, and every row uses this one layout.
        View v = themeVariables.inflater.inflate(themeVariables.rowLayout, parent, false);
        return new ListViewHolder(this, v);
    }

    /**
     * Same read-later clearing and logging as a row tap, but the article is shown without source
     * or depth, and only after logging.
     */
    public void onItemClick(int position) {
        if (items != null && items.size() > position) {
            NewsItem newsItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(position));
            ReadItemManager readItemManager = ReadItemManager.getInstance();
            NewsItem thisNi = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(position));
            readItemManager.readLater(thisNi, Boolean.FALSE);
            JSONObject data = new JSONObject();
            try {
                data.put("article_title", thisNi.title).put("sponsored", false).put("browsed_from", "read_later").put("source", thisNi.newsfeed).put("unmark", true);
                if (position > -1) {
                    data.put("browse_depth", position);
                }
                MobileServices.logEvent(activity, "article:saved_to_read_later", data);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            activity.showNewsItem(newsItem);
        }
    }

    public void onItemShare(int position) {
        if (items != null && items.size() > position) {
            ReadItemModel item = (ReadItemModel) items.get(position);
            // Passes the row's title and URL to the activity with source read_later and the
            // position.
            activity.share(item.realmGet$Title(), item.realmGet$url(), "read_later", position, false);
        }
    }
}
