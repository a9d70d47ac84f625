/*
 * Listener that receives the new width and height after a size change.
 */
package it.lannorio.interfaces;

public interface OnSizeChangeListener {
    void onSizeChanged(int w, int h);
}
