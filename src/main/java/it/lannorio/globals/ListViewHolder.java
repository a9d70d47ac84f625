/*
 * Routes taps on a feed row and on its star, read-later, share and overflow controls to the
 * listener held by the owning adapter, passing the row's current adapter position. The constructor
 * registers this holder as click listener on each control the inflated layout contains, so one
 * onClick method sorts events by view id. The overflow button opens a popup menu whose selections
 * come back through onMenuItemClick and reach the same listener calls. Each dispatch does nothing
 * while the adapter has no listener set.
 */
package it.lannorio.globals;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.newsengine.R;

public class ListViewHolder extends FeedBaseViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Owning adapter; supplies the activity used to build the popup menu and the item listener.
     * The listener is read at the moment of each click, so one set after binding still receives
     * events.
     */
    private final FeedBaseAdapter feedBaseAdapter;
    int position;
    int feedIdx;
     public TextView shareTextView;
     public TextView starTextView;
     public TextView readLaterTextView;

    /**
     * Constructor for ListViewHolder.
     */
    public ListViewHolder(FeedBaseAdapter fAdapter, View itemView) {
        super(itemView);

        feedBaseAdapter = fAdapter;

        // findViewById returns null for labels absent from the chosen row layout, which is why
        // every registration below is null-checked.
        shareTextView = (TextView) itemView.findViewById(R.id.shareView);
        starTextView = (TextView) itemView.findViewById(R.id.starView);
        readLaterTextView = (TextView) itemView.findViewById(R.id.readLaterView);

        // The inherited button fields may be null when the row layout lacks that button, so each
        // one is checked before a listener is attached.
        if (starButtonEmpty != null) starButtonEmpty.setOnClickListener(this);
        if (starButtonFull != null) starButtonFull.setOnClickListener(this);
        if (readLaterButtonEmpty != null) readLaterButtonEmpty.setOnClickListener(this);
        if (readLaterButtonFull != null) readLaterButtonFull.setOnClickListener(this);
        if (shareButton != null) shareButton.setOnClickListener(this);

        // Registering the row itself means any tap whose view id matches none of the controls
        // falls through to the row-click branch of onClick.
        itemView.setOnClickListener(this);

        if (shareTextView != null) shareTextView.setOnClickListener(this);
        if (starTextView != null) starTextView.setOnClickListener(this);
        if (readLaterTextView != null) readLaterTextView.setOnClickListener(this);

        if (dotsButton != null) dotsButton.setOnClickListener(this);
    }

    /**
     * Dispatches clicks on the row and its buttons to the adapter's OnItemClickListener.
     */
    @Override
    public void onClick(View v) {
        // POPUP BUTTONS
        if (v.getId() == R.id.dotsButton) {
            // Create a PopupMenu. Parameters are context, anchor view
            PopupMenu popup = new PopupMenu(feedBaseAdapter.activity, v);
            // This holder implements OnMenuItemClickListener
            popup.setOnMenuItemClickListener(this);
            // The menu resource supplies the item ids that onMenuItemClick matches.
            popup.inflate(R.menu.itemactions);
            popup.show();
        }
        // SHARE BUTTONS
        else if (v.getId() == R.id.shareView || v.getId() == R.id.shareButton) {
            if (feedBaseAdapter.onItemClickListener != null) {
                // Only the share action passes the tapped view along with the position.
                feedBaseAdapter.onItemClickListener.onItemShare(v, getAdapterPosition());
            }
        }
        else if (v.getId() == R.id.starView) {
            if (feedBaseAdapter.onItemClickListener != null) {
                // The text labels only ever request starred or read-later set to true; unlike the
                // icon buttons they have no filled state to switch off.
                feedBaseAdapter.onItemClickListener.onItemStarred(getAdapterPosition(), true);
            }
        }
        else if (v.getId() == R.id.readLaterView) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemReadLater(getAdapterPosition(), true);
            }
        }
        else if (v.getId() == R.id.starButtonEmpty) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemStarred(getAdapterPosition(), true);


                // Swapping the icon pair right after notifying shows the new state without waiting
                // for a rebind; the swap is skipped together with the callback when no listener is
                // set.
                starButtonEmpty.setVisibility(View.GONE);
                starButtonFull.setVisibility(View.VISIBLE);
            }
        }
        else if (v.getId() == R.id.starButtonFull) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemStarred(getAdapterPosition(), false);


                starButtonFull.setVisibility(View.GONE);
                starButtonEmpty.setVisibility(View.VISIBLE);
            }
        }
        else if (v.getId() == R.id.readLaterButtonEmpty) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemReadLater(getAdapterPosition(), true);

                readLaterButtonEmpty.setVisibility(View.GONE);
                readLaterButtonFull.setVisibility(View.VISIBLE);
            }
        }
        else if (v.getId() == R.id.readLaterButtonFull) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemReadLater(getAdapterPosition(), false);
                
                readLaterButtonFull.setVisibility(View.GONE);
                readLaterButtonEmpty.setVisibility(View.VISIBLE);
            }
        }
        // ROW CLICK
        else {
            if (feedBaseAdapter.onItemClickListener != null) {
                // Asks the adapter to rebind this position, so the row's appearance can follow any
                // state the listener changes.
                feedBaseAdapter.notifyItemChanged(getAdapterPosition());
                feedBaseAdapter.onItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Dispatches the popup menu actions to the adapter's OnItemClickListener.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Returns true for the four known menu ids, marking the event consumed, and false for any
        // other id.
        if (itemId == R.id.item_news_action_read) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.notifyItemChanged(getAdapterPosition());
                // Uses the position-only overload of onItemClick, since a menu item has no row
                // view to pass.
                feedBaseAdapter.onItemClickListener.onItemClick(getAdapterPosition());
            }
            return true;
        } else if (itemId == R.id.item_news_action_share) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemShare(getAdapterPosition());
            }
            return true;
        } else if (itemId == R.id.item_news_action_star) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemStarred(getAdapterPosition(), true);
            }
            return true;
        } else if (itemId == R.id.item_news_action_read_later) {
            if (feedBaseAdapter.onItemClickListener != null) {
                feedBaseAdapter.onItemClickListener.onItemReadLater(getAdapterPosition(), true);
            }
            return true;
        } else {
            return false;
        }
    }




}
