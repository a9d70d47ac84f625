/*
 * A pager adapter that reports exactly one page and matches no view to any object. Its menu hooks
 * return false and removingFromView does nothing, so the page adds no menu handling.
 */
package it.lannorio.dummy;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import it.lannorio.newsengine.LannorioRssReaderActivity;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Page Adapter Class for Topic selection tabs (local/global/topics)
 */
public class TopicTabPager extends PagerAdapter {
	
	private final LannorioRssReaderActivity mActivity;
	
	/**
	 * Constructor
	 */
	public TopicTabPager(LannorioRssReaderActivity activity) {
		super();
		mActivity = activity;
	}
	
	@Override
	public int getCount() {
		return 1;
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object view) {
		return false;
	}

	/**
	 * Returns a fixed label no matter which activity holds the pager.
	 */
	public String getScreenName() {
		return "Local News";
	}
	
	public boolean onPrepareOptionsMenu(final LannorioRssReaderActivity mainActivity, 
			int mArticleInViewPager, Menu menu) {
		return false;
	}
	
	public void removingFromView() {
	}
	
	public boolean onOptionsItemSelected(LannorioRssReaderActivity mainActivity, MenuItem item) {
		return false;
	}

}
