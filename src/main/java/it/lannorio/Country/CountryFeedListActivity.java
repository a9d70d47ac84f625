/*
 * Hosts an expandable list of countries, each opening to its feeds, with a search box that narrows
 * the list. onCreate applies the theme, inflates the layout and binds a CountryFeedListAdapter.
 * onCreateOptionsMenu then wires the search view so that each change of query text goes to the
 * adapter's filterText, which rebuilds the shown groups and refreshes the list.
 */
package it.lannorio.Country;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

import androidx.core.view.MenuItemCompat;

public class CountryFeedListActivity extends AppCompatActivity {

    CountryFeedListAdapter listAdapter;
    boolean firstTime = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, since views inflated
        // afterwards take whichever theme is set at that point.
        Globals.getInstance().setThemeAccordingToDarkMode(this, null);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_feed_list);

        setSupportActionBar(findViewById(R.id.toolbar));
        // get the listview
        ExpandableListView expListView = findViewById(R.id.lvExp);

        listAdapter = new CountryFeedListAdapter(this);

        expListView.setAdapter(listAdapter);
        // setting list adapter
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.country_feed_list, menu);
        MenuItem item = menu.findItem(R.id.searchView);
        if (item != null) {
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
            if (searchView != null) {
                // Filtering runs on every change of text, so the list follows the query as it is
                // typed; clearing the box passes an empty string, which restores the full list.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        listAdapter.filterText(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to the SearchView's default handling,
                        // since the list is already filtered by then.
                        return false;
                    }
                });
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
