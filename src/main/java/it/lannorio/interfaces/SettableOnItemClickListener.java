/*
 * Implemented by components that accept an OnItemClickListener for their items.
 */
package it.lannorio.interfaces;

public interface SettableOnItemClickListener {
    void setOnItemClickListener(OnItemClickListener listener);
}
