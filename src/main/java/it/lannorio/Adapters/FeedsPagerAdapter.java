/*
 * Supplies one swipeable page per configured feed, each holding a pull-to-refresh list of that
 * feed's items. Pages read the activity's shared state: a feed whose cached adapter already holds
 * items is shown at once, otherwise a background FeedRunnable is submitted while a spinner shows.
 * Scroll and layout callbacks record in the activity the deepest fully visible row per feed title.
 * Row actions are forwarded to the activity with both the page index and the row index. The page
 * view itself is the key object ViewPager uses to match pages.
 */
package it.lannorio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.lannorio.globals.Globals;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.interfaces.LayoutCompletedListener;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.models.FeedInfo;
import it.lannorio.newsengine.FeedRunnable;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.PreCachingLayoutManager;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Feeds container, one page per feed.
 */
public class FeedsPagerAdapter extends PagerAdapter implements InterfaceElement {
    private LannorioRssReaderActivity activity;
    private LayoutInflater mInflater;

    public FeedsPagerAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;

        mInflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reports no pages while the activity has no feeds list yet.
     */
    @Override
    public int getCount() {
        if (activity.state.feeds != null) {
            return activity.state.feeds.size();
        }
        return 0;
    }

    /**
     * Falls back to the literal "ERROR" when the index is past the list end or any link in the
     * chain is null.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (activity != null && activity.state != null && activity.state.feeds != null) {
            if (position < activity.state.feeds.size() && activity.state.feeds.get(position) != null) {
                return activity.state.feeds.get(position).FeedTitle;
            }
        }
        return "ERROR";
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; it is attached to the container at the end of this method.
        View itemView = mInflater.inflate(R.layout.single_feed, null);
        final RecyclerView lv = (RecyclerView) itemView.findViewById(R.id.list);
        final PreCachingLayoutManager lm = new PreCachingLayoutManager(activity);
        lv.setLayoutManager(lm);
        // position is captured when the page is built, and each callback reads
        // activity.state.feeds at that index whenever it runs.
        lv.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Depth is recorded only once scrolling settles and only ever grows. For example,
                // with 4 stored, settling with row 9 fully visible stores 9, and scrolling back to
                // row 3 leaves 9. Entries are keyed by feed title, so feeds with equal titles
                // share one entry.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){ // idle
                    if (lv != null && lv.getLayoutManager() != null) {
                        Integer depth = activity.maxDepths.get(activity.state.feeds.get(position).FeedTitle);
                        // choose bigger trackingDepth found
                        if (depth == null || depth < ((LinearLayoutManager) lv.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                            activity.maxDepths.put(activity.state.feeds.get(position).FeedTitle, ((LinearLayoutManager) lv.getLayoutManager()).findLastCompletelyVisibleItemPosition());
                        }
                    }
                }
            }
        });
        // Applies the same keep-the-larger rule after each layout pass, so rows visible without
        // any scrolling also count. When no row is fully visible the call gives -1, which is
        // stored only if nothing was recorded yet.
        lm.setOnLayoutCompletedListener(new LayoutCompletedListener() {
            @Override
            public void onLayoutCompleted(RecyclerView.State lastState) {
                // update trackingDepth
                Integer depth = activity.maxDepths.get(activity.state.feeds.get(position).FeedTitle);
                // choose bigger trackingDepth found
                if (depth == null || depth < lm.findLastCompletelyVisibleItemPosition()) {
                    activity.maxDepths.put(activity.state.feeds.get(position).FeedTitle, lm.findLastCompletelyVisibleItemPosition());
                }
            }
        });

        // we need to retrieve our progressbar and TextView,
        // the activity might not be anymore the context
        ProgressBar pb = (ProgressBar) itemView.findViewById(R.id.progressBar);
        TextView tv = (TextView) itemView.findViewById(R.id.textLabel);

        // Offline, the page shows only the error label and starts no fetch; pulling to refresh
        // still submits one.
        if (Utils.isNetworkUnavailable(activity)) {
            tv.setText(R.string.network_error);
            tv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);

            FeedInfo feedInfo = activity.state.feeds.get(position);
            // A cached adapter is reused only when its feed holds at least one item; an empty or
            // missing feed is fetched again. Setting the click listener replaces whatever listener
            // the shared adapter held before.
            if (feedInfo.singleFeedAdapter != null
                    && feedInfo.feedData != null
                    && feedInfo.feedData.feed != null
                    && feedInfo.feedData.feed.size() > 0) {
                /** We already have a feed, let's show it. **/
                lv.setAdapter(feedInfo.singleFeedAdapter);
                ((FeedBaseAdapter) lv.getAdapter()).setOnItemClickListener(new OnItemClickListener() {
                    // Each callback pairs this page's feed index with the tapped row index; the
                    // View-taking and plain variants behave the same.
                    @Override
                    public void onItemClick(View view, int pos) {
                        activity.showNewsItem(position, pos);
                    }

                    @Override
                    public void onItemReadLater(int pos, boolean isLater) {
                        activity.readLaterNewsItem(position, pos, isLater);
                    }

                    @Override
                    public void onItemShare(View view, int pos) {
                        activity.shareNewsItem(position, pos);
                    }

                    @Override
                    public void onItemStarred(int pos, boolean isStarred) {
                        activity.starNewsItem(position, pos, isStarred);
                    }

                    @Override
                    public void onItemClick(int pos) {
                        activity.showNewsItem(position, pos);
                    }

                    @Override
                    public void onItemShare(int pos) {
                        activity.shareNewsItem(position, pos);
                    }
                });
                pb.setVisibility(View.GONE);
            } else {
                /** We don't have a feed, let's fetch one. **/
                Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(
                        activity.state.feeds.get(position).FeedURL, activity, position,
                        activity.getString(R.string.FeedError),
                        null, activity.threadHandler
                        )
                );

                // The fetch above passes null where the pull-to-refresh path passes the swipe
                // layout. Meanwhile the list is emptied and the spinner shown.
                lv.setAdapter(null);
                pb.setVisibility(View.VISIBLE);
            }
        }

        SwipeRefreshLayout ptr = (SwipeRefreshLayout) itemView.findViewById(R.id.swipe_up_refresh_layout);
        ptr.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                FeedInfo feedInfo = activity.state.feeds.get(position);

                // A pull always submits a new fetch, even when a cached feed is shown or the
                // device is offline. The swipe layout is handed to the runnable.
                Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(activity.state.feeds.get(position).FeedURL,
                        activity, position, activity.getString(R.string.FeedError), ptr, activity.threadHandler
                ));

            }
        });
        // Tags the page view with its feed index.
        itemView.setTag(position);
        // The view must be added before it is returned, since the returned object is what
        // isViewFromObject later compares against.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is dropped; the feed's adapter stays in FeedInfo, so a rebuilt page reuses
        // it.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity test, because instantiateItem returns the page view itself as the key.
        return view == o;
    }

    @Override
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity caller, int viewPosition, Menu menu) {
        // Only the first page adds the jump-to item. Case 0 then runs on into default, so every
        // position returns false.
        switch (viewPosition) {
            case 0:
                menu.add(0, LannorioRssReaderActivity.MENU_JUMPTO, 0, R.string.MenuJumpTo)
                        .setIcon(Utils.getResIdFromAttribute(caller, R.attr.mytheme_drawable_icon_jump_to))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(LannorioRssReaderActivity caller, MenuItem item) {
        // No menu item is handled here, so every id returns false.
        switch (item.getItemId()) {

            default:
                return false;
        }
    }

    @Override
    public void removingFromView() {
        // Forwards the notice to each feed adapter that implements InterfaceElement and skips the
        // others.
        for (FeedInfo feedInfo : activity.state.feeds) {
            if (feedInfo.singleFeedAdapter instanceof InterfaceElement) {
                ((InterfaceElement) feedInfo.singleFeedAdapter).removingFromView();
            }
        }
    }

    @Override
    public String getScreenName() {
        // The same screen name is reported for every page.
        return "main_screen";
    }
}
