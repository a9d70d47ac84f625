/*
 * Supplies a one-page ViewPager page that shows the reading history, built by instantiateItem from
 * the shared single_feed layout with a HistoryAdapter inside a RecyclerView. The progress bar
 * stays visible until the adapter first reports a full data change; after that, either the list or
 * an empty-history message and icon is shown. A scroll listener records the deepest fully visible
 * row in the activity's maxDepths map. The options menu gets a clear-history entry whose
 * confirmation deletes stored read items that are neither read-later nor starred, then reloads the
 * list. removingFromView detaches the adapter from ReadItemManager's read-item listeners when the
 * page is dropped.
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

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import androidx.viewpager.widget.PagerAdapter;

public class HistoryPagerAdapter extends PagerAdapter implements InterfaceElement {

    private final LannorioRssReaderActivity mActivity;
    /**
     * These three are set by instantiateItem and overwritten each time it runs; they are null
     * until the page is first created, which removingFromView checks for adapter.
     */
    private HistoryAdapter adapter;
    private RecyclerView list;
    private ProgressBar pb;

    public HistoryPagerAdapter(LannorioRssReaderActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated root view itself as the page key, so an identity
        // comparison matches a page to its view.
        return view == o;
    }

    @Override
    public int getCount() {
        // Exactly one page, so position is always 0 and getPageTitle ignores it.
        return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the container.addView done in instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mActivity.getString(R.string.navigation_history);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching, so container only supplies layout params; the view is added
        // explicitly below and removed in destroyItem.
        ViewGroup fragmentContainer = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.single_feed, container, false);
        SwipeRefreshLayout swipeRefreshLayout = fragmentContainer.findViewById(R.id.swipe_up_refresh_layout);
        // The shared layout wraps the list in a pull-to-refresh; disabling it stops the pull
        // gesture from doing anything on this page.
        swipeRefreshLayout.setEnabled(false);
        pb = fragmentContainer.findViewById(R.id.progressBar);
        final TextView tv = fragmentContainer.findViewById(R.id.textLabel);
        final ImageView iv = fragmentContainer.findViewById(R.id.iconLabel);
        list = fragmentContainer.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(mActivity));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only when scrolling stops, records the furthest fully visible row under key
                // history_screen, and the stored value only grows. Example: stored 5, last fully
                // visible row 8, so 8 is stored; scrolling back until row 3 is last leaves 8.
                Integer maxDepth = null;
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        list != null &&
                        list.getLayoutManager() != null) {
                    maxDepth = mActivity.maxDepths.get("history_screen");
                    // When no row is fully visible the layout manager gives -1, which is stored
                    // only if nothing was recorded yet.
                    if (maxDepth == null ||
                            maxDepth < ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                        mActivity.maxDepths.put("history_screen", ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
                    }
                }
            }

        });

        adapter = new HistoryAdapter(mActivity);
        // onChanged fires only for full data-set notifications, not for item or range changes, so
        // the empty/list switch and hiding the spinner happen only then.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // An empty history shows the message and icon in place of the list.
                if (adapter.getItemCount() == 0) {
                    tv.setText(R.string.No_Articles_ReadYet);
                    tv.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.drawable.ic_baseline_history_24);
                    iv.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                } else {
                    list.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    iv.setVisibility(View.GONE);
                }
                pb.setVisibility(View.GONE);
            }

        });
        list.setAdapter(adapter);
        container.addView(fragmentContainer);
        return fragmentContainer;
    }

    @Override
    public String getScreenName() {
        return "history";
    }

    @Override
    public boolean onOptionsItemSelected(final LannorioRssReaderActivity activity, MenuItem item) {
        // 24 is the id of the "clear history" menu item
        if (item.getItemId() == LannorioRssReaderActivity.MENU_CLEAR_HISTORY) {
            // Nothing is deleted until the user confirms; the negative button only dismisses the
            // dialog.
            new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.MenuClearHistoryDialogTitle).
                    setMessage(activity.getString(R.string.MenuClearHistoryMessage)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // If the read-item Realm can't be obtained, confirming does nothing
                            // and shows no toast.
                            final Realm realm = ReadItemModel.getReadItemRealm();
                            if (realm != null) {
                                // The query runs asynchronously; the listener below does the
                                // deletion once results arrive and then unregisters itself, so it
                                // runs a single time.
                                final RealmResults realmResults = realm.where(ReadItemModel.class).findAllAsync();
                                final ReadItemManager readItemManager = ReadItemManager.getInstance();
                                realmResults.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults>() {
                                    @Override
                                    public void onChange(RealmResults results, OrderedCollectionChangeSet changeSet) {
                                        // All deletions share one transaction, committed only if
                                        // at least one item was removed and cancelled otherwise.
                                        realm.beginTransaction();
                                        boolean hasRemoved = false;
                                        boolean readLater, starred;
                                        for (ReadItemModel m : (Iterable<ReadItemModel>) results) {
                                            // A null read-later or starred flag counts as false;
                                            // an item with either flag set survives the clear,
                                            // e.g. a starred article stays while a plain read one
                                            // is deleted.
                                            readLater = m.realmGet$isReadLater() == null ? false : m.realmGet$isReadLater().booleanValue();
                                            starred = m.realmGet$isStarred() == null ? false : m.realmGet$isStarred().booleanValue();
                                            if (!readLater && !starred) {
                                                readItemManager.deleteReadItem(m);
                                                hasRemoved = true;
                                            }
                                        }
                                        if (hasRemoved) {
                                            realm.commitTransaction();
                                        } else {
                                            realm.cancelTransaction();
                                        }
                                        // The toast is shown even when nothing was removed.
                                        Toast.makeText(activity, R.string.MenuClearHistoryToastDone, Toast.LENGTH_LONG).show();
                                        // Reloads the list held by the most recently instantiated
                                        // page so it reflects the deletions.
                                        adapter.loadItems();
                                        // Removing itself stops later Realm changes from running
                                        // the deletion again.
                                        realmResults.removeChangeListener(this);
                                    }
                                });
                            }
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        } else {
            // Any other menu item is left for other handlers by returning false.
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int featureId, Menu menu) {
        // Only the options panel (feature id 0) gets the clear-history item.
        if(featureId != 0) {
            return false;
        }
        // add menu item for clearing the history
        menu.add(0, LannorioRssReaderActivity.MENU_CLEAR_HISTORY, 0, R.string.MenuClearHistory).setIcon(Utils.getResIdFromAttribute(activity, R.attr.mytheme_drawable_icon_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return false;
    }

    public void removingFromView() {
        // adapter is null if the page was never instantiated, in which case there is nothing to
        // unregister.
        if(adapter != null) {
            ReadItemManager.getInstance().delReadItemListeners(adapter);
        }
    }
}
