/*
 * Callback that receives a long period value through its remote-configuration method.
 */
package it.lannorio.interfaces;

public interface OnAdsConfigInterface {
    void onRemoteConfigCallback(long period);
}
