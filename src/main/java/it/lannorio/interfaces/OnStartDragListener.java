package it.lannorio.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
    /**
     * Mirrors onStartDrag for a swipe gesture on the same holder.
     */
    void onStartSwipe(RecyclerView.ViewHolder viewHolder);
}
