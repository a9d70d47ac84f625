package it.lannorio.newsengine;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts CountrySelectFragment, passing the launching intent's extras as its arguments so a
 * "firstTime" extra reaches it.
 */
public class CountrySelectActivity extends AppCompatActivity {		
		private boolean firstTime = false;
		 
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);		
			setContentView(R.layout.fragment_container);
			// A recreated activity (e.g. after a rotation) gets its fragment back from the saved state.
			if (savedInstanceState == null) {
				Fragment prefsFragment = new CountrySelectFragment();
				// getExtras may be null; the fragment checks for null arguments.
				prefsFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, prefsFragment).commit();
			}
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.country_select, menu);
			return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return super.onOptionsItemSelected(item);
		} 
		
	}
