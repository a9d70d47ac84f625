/*
 * Listener called with the RecyclerView state once a layout pass has completed.
 */
package it.lannorio.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface LayoutCompletedListener {
    public void onLayoutCompleted(RecyclerView.State state);
}
