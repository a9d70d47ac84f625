/*
 * Hosts the country or language picker fragment and decides, from a boolean "firstTime" extra,
 * whether the user may leave without choosing. In first-time mode the Up button is hidden and Back
 * does nothing, so the screen closes only through the fragment's selection flow. Otherwise, Up
 * finishes with result code 4. The intent's extras are passed unchanged to the fragment as its
 * arguments.
 */
package it.lannorio.Country;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

public class CountrySelectActivity extends AppCompatActivity {

    private boolean firstTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Globals.getInstance().setThemeAccordingToDarkMode(this, null);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        setSupportActionBar(findViewById(R.id.toolbar));

        Bundle args = this.getIntent().getExtras();
        // A missing bundle, a missing key or a false value all mean normal mode, with an Up
        // button.
        if ((args != null) && args.containsKey("firstTime") && args.getBoolean("firstTime")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            firstTime = true;
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            firstTime = false;
        }

        // A recreated activity (e.g. after a rotation) gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = new CountrySelectFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.fragment_container, fragment).
                    commit();
        }

    }

    @Override
    public void onBackPressed() {
        // In first-time mode Back is ignored, so a choice has to be made.
        if (!firstTime) {
            super.onBackPressed();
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Result 4 differs from the 10 the fragment sets after a selection, so the caller can
            // tell the two exits apart.
            setResult(4);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
