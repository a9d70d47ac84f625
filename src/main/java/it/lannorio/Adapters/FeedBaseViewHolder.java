/*
 * Looks up every view a news-item row binds, once per inflated row, and keeps them in public
 * fields so adapters can fill and wire the row without repeated lookups.
 */
package it.lannorio.Adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.newsengine.R;

/**
 * Holds the views of a single news item row.
 */
public class FeedBaseViewHolder extends RecyclerView.ViewHolder {
    public TextView tv1;
    public TextView tvDate;
    public TextView tvCat;
    public ImageView iv;
    public LinearLayout ads_card;
    public ImageView dotsButton;
    public ImageView starButtonEmpty;
    public ImageView starButtonFull;
    public ImageView readLaterButtonEmpty;
    public ImageView readLaterButtonFull;
    public ImageView shareButton;
    public LinearLayout rootView;
    public View row;

    public FeedBaseViewHolder(View v) {
        super(v);
        tv1 = (TextView) v.findViewById(R.id.itemTitle);
        tvDate = (TextView) v.findViewById(R.id.itemDate);
        tvCat = (TextView) v.findViewById(R.id.itemCategory);
        iv = (ImageView) v.findViewById(R.id.itemImage);

        // findViewById gives null when the inflated layout lacks this id, so this field is null
        // for row layouts without the ad block.
        ads_card = (LinearLayout) v.findViewById(R.id.native_ad_layout); // advertisement

        dotsButton = (ImageView) v.findViewById(R.id.dotsButton);
        starButtonEmpty = (ImageView) v.findViewById(R.id.starButtonEmpty);
        starButtonFull = (ImageView) v.findViewById(R.id.starButtonFull);
        readLaterButtonEmpty = (ImageView) v.findViewById(R.id.readLaterButtonEmpty);
        readLaterButtonFull = (ImageView) v.findViewById(R.id.readLaterButtonFull);
        shareButton = (ImageView) v.findViewById(R.id.shareButton);

        // Adapters attach the row's click handler to this card view, not to the root.
        row = v.findViewById(R.id.card_view);
        // The root is cast to LinearLayout, so the row layout's top element must be one or the
        // constructor throws ClassCastException.
        rootView = (LinearLayout) v;
    }
}
