/*
 * Listener for pause, resume and configuration-change events; the last one carries the new
 * configuration.
 */
package it.lannorio.interfaces;

import android.content.res.Configuration;

public interface LifeCycleListener {
    public void onPause();
    public void onResume();
    public void onConfigurationChanged(Configuration newConfig);

}
