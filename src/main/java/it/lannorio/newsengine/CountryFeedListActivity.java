/*
 * Shows the supported countries as expandable groups of feeds, each feed with a checkbox, using
 * CountryFeedListAdapter, and narrows the list as the user types in the action-bar search box.
 * onCreate builds the adapter and binds it to the list. onCreateOptionsMenu then wires the search
 * view so that each text change calls the adapter's filterText, which swaps the shown data and
 * refreshes the list.
 */
package it.lannorio.newsengine;

import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

public class CountryFeedListActivity extends AppCompatActivity {
	CountryFeedListAdapter listAdapter;
	boolean firstTime = false;
	private ExpandableListView expListView;	
 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_country_feed_list);

		// get the listview
        expListView = (ExpandableListView) findViewById(R.id.lvExp);
 
        // preparing list data
		listAdapter = new CountryFeedListAdapter(this);
 
        // setting list adapter
        expListView.setAdapter(listAdapter);
	}	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.country_feed_list, menu);	
		MenuItem searchItem = menu.findItem(R.id.searchView);
		if (searchItem != null) {
		    // The menu item or its action view may be absent, so both lookups are null-checked; in
		    // that case the list simply cannot be filtered.
		    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);		    
		    if (searchView != null) {
		    	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		            @Override
		            public boolean onQueryTextSubmit(String query) {		               
		                // Returning false leaves the submit to the search view's default handling,
		                // because filtering already ran on each text change.
		                return false;
		            }

		            @Override
		            public boolean onQueryTextChange(String newText) {
		            	listAdapter.filterText(newText);		               
		                return true;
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
