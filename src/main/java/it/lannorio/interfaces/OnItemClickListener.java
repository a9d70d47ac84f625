/*
 * Listener for actions on list items identified by position: click and share, each also with a
 * View overload, plus read-later and starred toggles that carry their checked state.
 */
package it.lannorio.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(int pos);
    void onItemClick(View view, int pos);
    void onItemReadLater(int pos, boolean isChecked);
    void onItemStarred(int pos, boolean isChecked);
    void onItemShare(int pos);
    void onItemShare(View view, int pos);

}
