/*
 * Placeholder single-page ViewPager adapter used while feeds are loading. instantiateItem inflates
 * the shared single_feed layout and shows either a network error message, when no network is
 * available, or a spinner above an empty list. removingFromView forwards the detach notice to each
 * loaded feed's adapter that implements InterfaceElement, and the options menu hooks add and
 * handle nothing.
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

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.models.FeedInfo;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

import androidx.viewpager.widget.PagerAdapter;

public class LoadingAdapter extends PagerAdapter implements InterfaceElement {

    private LayoutInflater mInflater;
    private LannorioRssReaderActivity activity;

    public LoadingAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;
        // The inflater is fetched once here and reused by instantiateItem.
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Fixed, untranslated title; getCount is 1 so position is unused.
        return "Loading...";
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = mInflater.inflate(R.layout.single_feed, null);
        final RecyclerView list = (RecyclerView) v.findViewById(R.id.list);
        final ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar);
        final TextView tv = (TextView) v.findViewById(R.id.textLabel);
        // Connectivity is checked only at inflation; the page is not updated if the network state
        // changes while it is shown.
        if (Utils.isNetworkUnavailable(activity)) {
            tv.setText(R.string.network_error);
            tv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            // Clears any adapter so no rows appear beneath the spinner.
            list.setAdapter(null);
            pb.setVisibility(View.VISIBLE);
        }
        // Tags the view with its position, which is always 0 since getCount is 1.
        v.setTag(position);
        container.addView(v);
        return v;
    }

    @Override
    public String getScreenName() {
        return "loading";
    }

    public void removingFromView() {
        // Shown while feeds is still null, so there may be nothing to forward to.
        if (activity.state.feeds == null) return;
        for (FeedInfo feedInfo : activity.state.feeds) {
            FeedBaseAdapter adapter = feedInfo.singleFeedAdapter;
            // Feeds whose adapter is null or not an InterfaceElement are skipped, since instanceof
            // is false for both.
            if(adapter instanceof InterfaceElement) {
                ((InterfaceElement) adapter).removingFromView();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int featureId, Menu menu) {
        // No menu items are added or handled; false tells the caller nothing was done.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
        return false;
    }

}
