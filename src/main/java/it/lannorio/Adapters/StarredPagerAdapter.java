/*
 * Shows starred articles as the only page of a ViewPager, built from a RecyclerView fed by
 * StarredAdapter. A data observer switches between the list and an empty-state label and icon, and
 * hides the progress bar. A scroll listener records the deepest fully visible row in the
 * activity's maxDepths map. The options menu gets a "clear starred" entry; confirming it runs an
 * async Realm query whose one-shot listener unstars or deletes items, then reloads the adapter.
 * removingFromView detaches the adapter from ReadItemManager's listeners.
 */
package it.lannorio.Adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

import java.util.Date;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import androidx.viewpager.widget.PagerAdapter;

public class StarredPagerAdapter extends PagerAdapter implements InterfaceElement {

    private final LannorioRssReaderActivity mActivity;
    /**
     * adapter, list and pb are assigned only in instantiateItem, so they stay null until the page
     * has been built once; removingFromView checks adapter for that reason.
     */
    private StarredAdapter adapter;
    private RecyclerView list;
    private ProgressBar pb;
    public StarredPagerAdapter(LannorioRssReaderActivity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        // There is a single page, so onPrepareOptionsMenu only needs to handle position 0.
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated layout itself as the page key, so key and view are
        // compared by identity.
        return (view == o);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; the adapter and its ReadItemManager listeners are released
        // separately by removingFromView.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return mActivity.getString(R.string.navigation_starred);
    };
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.single_feed, container,
                false);

        SwipeRefreshLayout swipe = layout.findViewById(R.id.swipe_up_refresh_layout);
        // Pull-to-refresh is switched off on this page even though the shared single_feed layout
        // includes it.
        swipe.setEnabled(false);
        // The progress bar stays visible until the first onChanged call on the adapter observer
        // hides it.
        pb = layout.findViewById(R.id.progressBar);


        final TextView tv = layout.findViewById(R.id.textLabel);
        final ImageView iv= layout.findViewById(R.id.iconLabel);

        list = layout.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(mActivity));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Depth is sampled only when scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (list != null && list.getLayoutManager() != null) {
                        // maxDepths keeps the highest value reached: if 7 is stored and rows up to
                        // 12 are fully visible, 12 is written; scrolling back to row 3 leaves 12
                        // in place.
                        Integer store = mActivity.maxDepths.get("favorite_screen");
                        if (store == null || store < ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition())
                            mActivity.maxDepths.put("favorite_screen", ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
                    }
                }
            }

        });


        adapter = new StarredAdapter(mActivity);
        // Only onChanged is overridden, so the empty state is re-evaluated on full data-set change
        // notifications, not on item-range notifications.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // With no starred items the list is hidden and the star icon and "no articles"
                // text are shown instead.
                if (adapter.getItemCount() == 0) {
                    tv.setText(R.string.No_Articles_Starred);
                    tv.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.drawable.ic_baseline_star_full_24);
                    iv.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
                else {
                    list.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    iv.setVisibility(View.GONE);
                }
                pb.setVisibility(View.GONE);
            }
        });
        list.setAdapter(adapter);

        // The same layout object is added and returned, which is what isViewFromObject compares
        // against.
        container.addView(layout);

        return layout;
    }
    @Override
    public String getScreenName() {
        return "starred_items";
    }
    @Override
    public boolean onOptionsItemSelected(LannorioRssReaderActivity mActivity, MenuItem item) {
        // 25 is the id of the "clear starred" menu entry added in onPrepareOptionsMenu
        if (item.getItemId() == LannorioRssReaderActivity.MENU_CLEAR_FAVORITE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.MenuClearFavoriteDialogTitle)
                    .setMessage(mActivity.getString(R.string.MenuClearFavoriteMessage))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If no Realm is available the dialog closes without changes and no
                            // toast is shown.
                            final Realm realm=ReadItemModel.getReadItemRealm();
                            final Date gracePeriod=StarredAdapter.getGracePeriod();
                            if(realm!=null) {
                                // findAllAsync delivers its results through the change listener
                                // below; the listener removes itself at the end, so the clearing
                                // pass runs once per confirmation.
                                final RealmResults<ReadItemModel> rs =realm.where(ReadItemModel.class).findAllAsync();
                                final ReadItemManager rim=ReadItemManager.getInstance();
                                rs.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {
                                    @Override
                                    public void onChange(RealmResults<ReadItemModel> results, OrderedCollectionChangeSet changeSet) {
                                        // Tracks whether anything was written, so that an
                                        // unchanged pass cancels the transaction instead of
                                        // committing it.
                                        boolean trueChange = false;
                                        // The write transaction is opened before the loop because
                                        // the realmSet calls below modify managed objects.
                                        realm.beginTransaction();
                                        for (ReadItemModel m: results) {

                                            // keep: also read-later, so only unstarred, not deleted.
                                            boolean keep=((m.realmGet$isReadLater()!=null && m.realmGet$isReadLater().booleanValue()));
                                            // Other currently starred items are deleted through
                                            // ReadItemManager.
                                            if (m.realmGet$isStarred()!=null && m.realmGet$isStarred()==true) {
                                                // Is favorite
                                                if (keep) {
                                                    // A read-later item loses its star but is kept;
                                                    // lastStarred is moved to the grace date and
                                                    // ReadItemManager is told the url was cleared.
                                                    m.realmSet$isStarred(false);
                                                    m.realmSet$lastStarred(gracePeriod);
                                                    rim.unmarkCleared(m.realmGet$url(), true);
                                                } else
                                                    rim.deleteReadItem(m);
                                                trueChange=true;
                                            }
                                            else {
                                                // Items that are no longer starred but have a
                                                // lastStarred later than the grace date are pulled
                                                // back to the grace date; null or earlier dates are
                                                // left as they are.
                                                if (m.realmGet$lastStarred()!=null) {
                                                    if (m.realmGet$lastStarred().after(gracePeriod)) {
                                                        m.realmSet$lastStarred(gracePeriod);
                                                        trueChange=true;
                                                    }
                                                }
                                            }

                                        }
                                        // Either branch closes the transaction opened before the
                                        // loop.
                                        if (trueChange) {
                                            realm.commitTransaction();
                                        }
                                        else realm.cancelTransaction();
                                        // The toast is shown whether or not any item changed.
                                        Toast.makeText(mActivity, R.string.MenuClearFavoriteToastDone,
                                                Toast.LENGTH_LONG).show();
                                        // The list is reloaded after the Realm writes so that
                                        // cleared items disappear from it.
                                        adapter.loadItems();
                                        rs.removeChangeListener(this);

                                    }
                                });


                            }
                        }

                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // The selection counts as handled as soon as the dialog is shown; the clearing itself
            // happens later, asynchronously.
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity mActivity, int position, Menu menu) {
        if (position != 0) {
            return false;
        }
        // The entry goes into the overflow menu only, never onto the action bar.
        menu.add(0, LannorioRssReaderActivity.MENU_CLEAR_FAVORITE, 0, R.string.MenuClearFavorite)
                .setIcon(Utils.getResIdFromAttribute(mActivity, R.attr.mytheme_drawable_icon_delete))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return false;
    }

    @Override
    public void removingFromView() {
        // adapter is null if the page was never instantiated.
        if (adapter != null) {
            ReadItemManager.getInstance().delReadItemListeners(adapter);
        }
    }
}
