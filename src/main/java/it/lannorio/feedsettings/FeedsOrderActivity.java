package it.lannorio.feedsettings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mobeta.android.dslv.DragSortListView;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

/**
 * Feed order screen: the enabled feeds in a drag-sort list, to reorder or remove them. The order
 * is saved when the screen pauses, and the screen cannot be left while no feed is active.
 */
public class FeedsOrderActivity extends AppCompatActivity {

    /**
     * The adapter is the list's data and also its drop and remove listener, so it holds the edited
     * order until onPause saves it.
     */
    private FeedSettingsAdapter fsa;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the inflated views follow dark mode.
        Globals.getInstance().setThemeAccordingToDarkMode(this, null);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedsettings);

        setSupportActionBar(findViewById(R.id.toolbar));
        // Showing Up makes taps on it reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DragSortListView dlv = findViewById(R.id.dslv);
        fsa = new FeedSettingsAdapter(this);
        dlv.setAdapter(fsa);
        dlv.setDropListener(fsa);
        dlv.setRemoveListener(fsa);
    }

    //Save feeds order if valid.
    @Override
    public void onPause() {
        super.onPause();
        // An order that fails the check is not saved, so the stored order stays as it was.
        if (fsa.checkValidPreferences()) {
            fsa.saveFeedsOrder();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked, with a toast, while no feed is active.
        if (!fsa.checkValidPreferences()) {
            Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up follows the same rule as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
