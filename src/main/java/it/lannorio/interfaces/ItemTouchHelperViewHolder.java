/*
 * Contract for a list row that is told when it becomes selected and when that state is cleared.
 */
package it.lannorio.interfaces;

public interface ItemTouchHelperViewHolder {


    public void onItemSelected();

    public void onItemClear();
}
