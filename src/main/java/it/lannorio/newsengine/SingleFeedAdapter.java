package it.lannorio.newsengine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter for the items of the feed at index idx in the activity's state.
 */
public class SingleFeedAdapter extends BaseAdapter {
	private LannorioRssReaderActivity activity;
	private boolean imgAtLeft;
	private int idx;
	/**
	 * -1 means the font sizes from the layout are kept.
	 */
	private float fontsize = -1;
	
	public SingleFeedAdapter(Activity activity, int i){
		idx = i;
		this.activity = (LannorioRssReaderActivity) activity;

		// Adjust image position according to preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String s = prefs.getString("imgPosition", "R");
		// Any value other than "L", including a missing one, puts the image on the right.
		imgAtLeft = "L".equals(s);

		// Adjust fontsize according to preferences
		s = prefs.getString("fontSize", "-1");
		// A value that is not an integer leaves fontsize at -1.
		if(!"-1".equals(s)) {
			try {
				fontsize = Integer.parseInt(s);
			} catch(Exception e)
			{}
		}
			
	}

	@Override
	public int getCount(){
		// Reports 0 items when any link from state down to the item list is null. getItem returns
		// null in the same cases.
		if((activity.state != null) && (activity.state.feeds.get(idx) != null) && (activity.state.feeds.get(idx).feedData != null) && (activity.state.feeds.get(idx).feedData.feed != null)) {
			return activity.state.feeds.get(idx).feedData.feed.size();
		}
		else return 0;
	}

	@Override
	public Object getItem(int arg0) {
		if((activity.state != null) && (activity.state.feeds.get(idx) != null) && (activity.state.feeds.get(idx).feedData != null) && (activity.state.feeds.get(idx).feedData.feed != null)) {
			return activity.state.feeds.get(idx).feedData.feed.get(arg0);
		}
		else return null;
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
		ViewHolder holder;
		
		// If layout not inflated then inflate it 
		// and find its subviews
		if (convertView == null ) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// inflate the layout
			

			// well set up the ViewHolder
			holder = new ViewHolder();
			// The layout is chosen only when a row is first inflated. Recycled rows keep the one
			// they were created with.
			if(imgAtLeft)
				convertView = inflater.inflate(R.layout.list_item_img_left, parent, false);
			else
				convertView = inflater.inflate(R.layout.list_item, parent, false);
			holder.tv1 = ((TextView) convertView.findViewById(R.id.itemTitle));
			holder.tvDate = ((TextView) convertView.findViewById(R.id.itemDate));
			holder.tvCat = ((TextView) convertView.findViewById(R.id.itemCategory));
			holder.iv = ((ImageView) convertView.findViewById(R.id.itemImage));
			// store the holder with the view.
			convertView.setTag(holder);
		}
		else	holder = (ViewHolder) convertView.getTag();

		if((activity.state != null) && (activity.state.feeds.get(idx) != null) && (activity.state.feeds.get(idx).feedData != null) && (activity.state.feeds.get(idx).feedData.feed != null)) { // I expect this check has been already done in getCount()!
			// position is assumed to be within getCount(), because it is read straight from the
			// same list.
			FeedItem i = activity.state.feeds.get(idx).feedData.feed.get(position);

			holder.tv1.setText(i.Title);
			holder.tv1.setTextColor(Color.BLACK);
			holder.tvCat.setTextColor(Color.BLACK);
			holder.tvDate.setTextColor(Color.BLACK);			

			// PubDate is checked but PrettyPubDate is shown. When the check fails, the text is
			// cleared so a recycled row does not keep its earlier date; the same for the category.
			if(i.PubDate != null) holder.tvDate.setText(i.PrettyPubDate);
			else holder.tvDate.setText("");

			if(i.Category != null) holder.tvCat.setText(i.Category);
			else holder.tvCat.setText("");
			
			if(fontsize != -1) {
				holder.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
				// Category and date are drawn 4sp smaller than the title. For example, fontSize 16
				// gives 12sp.
				holder.tvCat.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize-4);
				holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize-4);
			}

			// When image found check where to load it
			if(i.Img != null) {
				boolean ldImg = false;

				// "Y" always loads, "N" never loads, "W" loads only while Wi-Fi is connected, and
				// any other value loads.
				if(activity.imagesLoad.equals("Y"))
					ldImg = true;
				else if(activity.imagesLoad.equals("N"))
					ldImg = false;
				else if(activity.imagesLoad.equals("W")) {
					ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = null;
					if(cm != null)
						ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// With no connectivity service or no Wi-Fi network info, "W" does not load.
					if(ni == null) ldImg = false;
					else		ldImg = ni.isConnected();
				}
				else 
					ldImg = true;

				// A recycled row may hold a hidden view or an earlier item's picture.
				if(ldImg) {
					holder.iv.setVisibility(View.VISIBLE);
					activity.imageLoader.DisplayImage(i.Img, holder.iv);
				} else {
					holder.iv.setVisibility(View.GONE);
					holder.iv.setImageBitmap(null);
				}
			} else { // Whene no image has been found disable the view
				// With no image, the view is hidden and its bitmap and padding are cleared, so a
				// recycled row shows no old picture.
				holder.iv.setVisibility(View.GONE);
				holder.iv.setImageBitmap(null);
				holder.iv.setPadding(0, 0, 0, 0);
			}
		}

		return convertView;
	}

	/** Wrapper for row data. */
	public class ViewHolder {
		public ViewHolder() {
		}
		
		/** Image view */
	    ImageView iv;

		/** TextView title */
	    TextView tv1;

		/** TextView category */
	    TextView tvCat;

		/** TextView date */
	    TextView tvDate;

	    // Feed idx
	    int feedIdx;
	    int position;

	}

}
