/*
 * Contract for a list adapter that reacts to touch gestures: it moves an item between two
 * positions, dismisses one at a position, and receives a moved callback carrying both holders,
 * both positions and x/y coordinates.
 */
package it.lannorio.interfaces;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onMoved(
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.ViewHolder viewHolder,
            int fromPos,
            @NonNull RecyclerView.ViewHolder target,
            int toPos,
            int x,
            int y);
}
