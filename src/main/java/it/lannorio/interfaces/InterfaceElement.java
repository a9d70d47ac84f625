/*
 * Contract for a screen element shown in the reader activity: it is told when it is removed, names
 * its screen, and handles options-menu preparation and item selection with the activity passed in.
 */
package it.lannorio.interfaces;

import android.view.Menu;
import android.view.MenuItem;

import it.lannorio.newsengine.LannorioRssReaderActivity;

public interface InterfaceElement {
    public void removingFromView();
    String getScreenName();
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity main, int featureId, Menu menu);
    public boolean onOptionsItemSelected(LannorioRssReaderActivity main, MenuItem item);

}
