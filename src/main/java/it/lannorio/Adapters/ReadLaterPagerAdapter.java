/*
 * Shows the read-later list as a pager with exactly one page. instantiateItem inflates the feed
 * layout with pull-to-refresh turned off and attaches a ReadLaterAdapter. An observer on that
 * adapter switches between an empty-state label and icon and the list. The same object also
 * handles the options menu: onPrepareOptionsMenu adds a clear entry on page 0, and
 * onOptionsItemSelected confirms with the user, then clears in one Realm transaction once an async
 * query over all read items loads. The pb, list and adapter fields are overwritten each time the
 * page is instantiated, and removingFromView unregisters that adapter from ReadItemManager.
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

public class ReadLaterPagerAdapter extends PagerAdapter implements InterfaceElement {
	private final LannorioRssReaderActivity mActivity;
	private ProgressBar pb;
	private ReadLaterAdapter adapter;
	private RecyclerView list;

	public ReadLaterPagerAdapter(LannorioRssReaderActivity tabsAct) {
		mActivity = tabsAct;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// The count is fixed at one, so the position argument is ignored by getPageTitle and
		// instantiateItem.
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mActivity.getString(R.string.navigation_read_later);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view is inflated with attachToRoot false and added to the container explicitly
		// below; it is also the key object that isViewFromObject compares against.
		ViewGroup v = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.single_feed, container, false);
		SwipeRefreshLayout layout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_up_refresh_layout);
		// Pull-to-refresh is switched off, so this page has no refresh gesture.
		layout.setEnabled(false);
		pb = v.findViewById(R.id.progressBar);
		final TextView no = v.findViewById(R.id.textLabel);
		final ImageView iv = v.findViewById(R.id.iconLabel);
		list = v.findViewById(R.id.list);
		LinearLayoutManager llm = new LinearLayoutManager(mActivity);
		list.setLayoutManager(llm);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				// This records the deepest scroll under "readlater_screen": with 4 stored, a fully
				// visible position of 7 stores 7, but a later 3 leaves 4. When nothing is stored,
				// any value is written, including RecyclerView's -1 when no row is fully visible.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && list != null && list.getLayoutManager() != null) {
					Integer i = mActivity.maxDepths.get("readlater_screen");
					if(i == null || i < ((LinearLayoutManager) (list.getLayoutManager())).findLastCompletelyVisibleItemPosition())
						mActivity.maxDepths.put("readlater_screen", ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
				}
			}

		});
		adapter = new ReadLaterAdapter(mActivity);


		// Only onChanged is overridden, so the empty state updates on full data-set notifications
		// and not on item-range ones.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				if (adapter.getItemCount() == 0) {
					no.setText(R.string.No_Articles_ReadLater);
					no.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_icon_notebook_full);
					iv.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
				} else {
					list.setVisibility(View.VISIBLE);
					no.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
				}
				// The progress bar is hidden on the first change report, whether or not the list
				// turned out empty.
				pb.setVisibility(View.GONE);
			}
		});

		list.setAdapter(adapter);
		container.addView(v);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public boolean onOptionsItemSelected(final LannorioRssReaderActivity activity, MenuItem menuItem) {
		boolean ret = false;
		switch (menuItem.getItemId()) {
			case LannorioRssReaderActivity.MENU_CLEAR_READLATER:
				ret = true;
				// Nothing is cleared until the user taps the positive button; the negative button
				// has no listener.
				new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.MenuClearReadLaterDialogTitle)
						.setMessage(activity.getString(R.string.MenuClearReadLaterMessage))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// When no Realm is available, the tap does nothing at all
										// and no toast is shown.
										final Realm realm = ReadItemModel.getReadItemRealm();
										if (realm != null) {
											// The query covers every ReadItemModel; the listener
											// does the work only once the async results arrive.
											final RealmResults toUpdate = realm.where(ReadItemModel.class).findAllAsync();
											final ReadItemManager rim = ReadItemManager.getInstance();
											toUpdate.addChangeListener(new OrderedRealmCollectionChangeListener() {
												@Override
												public void onChange(Object o, OrderedCollectionChangeSet changeSet) {
													onChange((RealmResults) o, changeSet);
												}

												// This typed overload receives the call from the raw
												// onChange above.
												public void onChange(RealmResults element, OrderedCollectionChangeSet changeSet) {
													Date grace_period = ReadLaterAdapter.getGracePeriod();
													realm.beginTransaction();
													boolean changesmade = false;
													for (final ReadItemModel riModel : (Iterable<ReadItemModel>) element) {
														boolean changed;
														// A null Boolean counts as false for both flags.
														boolean isReadLater = !(riModel.realmGet$isReadLater() == null) && riModel.realmGet$isReadLater();
														boolean isStarred = !(riModel.realmGet$isStarred() == null) && riModel.realmGet$isStarred();
														// There are three cases: items that are also starred
														// keep their record with only the read-later flag
														// removed; read-later-only items are deleted; and
														// items with a lastReadLater later than the cutoff
														// are backdated to the cutoff.
														if (isReadLater && isStarred) {
															// Also starred: kept for Starred, only taken off this list.
															riModel.realmSet$isReadLater(false);
															riModel.realmSet$lastReadLater(grace_period);
															rim.unmarkCleared(riModel.realmGet$url(), false);
															changed = true;
														}
														else if (isReadLater) {
															// The deletion runs inside the transaction opened
															// above, so it is committed together with the other
															// changes.
															rim.deleteReadItem(riModel);
															changed = true;
														}
														else if (riModel.realmGet$lastReadLater() != null && riModel.realmGet$lastReadLater().after(grace_period)) {
															changed = true;
															riModel.realmSet$lastReadLater(grace_period);
														} else
															changed = false;
														if (changed)
															changesmade = true;
													}
													// The transaction is committed only if some item
													// changed; otherwise it is cancelled so the
													// transaction opened above is still closed.
													if (changesmade)
														realm.commitTransaction();
													else
														realm.cancelTransaction();
													// The toast, the reload and the counter update
													// happen even when nothing was changed.
													Toast.makeText(activity, R.string.MenuClearReadLaterToastDone, Toast.LENGTH_LONG)
															.show();
													adapter.loadItems();
													activity.updateReadLaterItemCounter();
													// The listener removes itself so the clear runs
													// once; otherwise it would fire again on later
													// changes to these results, including the commit
													// just made.
													toUpdate.removeChangeListener(this);
												}
											});

										}
									}
								}).setNegativeButton(android.R.string.no, null).show();
				break;

			default:
				return false;
		}
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(final LannorioRssReaderActivity activity, final int page, Menu menu) {
		// The clear entry is added only on page 0, which is the only page.
		if (page == 0) {
			MenuItem m = menu.add(0, LannorioRssReaderActivity.MENU_CLEAR_READLATER,
					0, R.string.MenuClearReadLater).setIcon(
					Utils.getResIdFromAttribute(activity,
							R.attr.mytheme_drawable_icon_delete));
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return false;
	}

	@Override
	public void removingFromView() {
		if (adapter != null)
			ReadItemManager.getInstance().delReadItemListeners(adapter);

	}

	@Override
	public String getScreenName() {
		return "read_later";
	}

}
