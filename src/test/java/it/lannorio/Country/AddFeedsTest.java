/*
 * Robolectric tests for the settings screen's "Add feeds" list: they launch the main activity
 * against the AppDriver test server, open settings from the drawer, and build the country feed
 * list from the intent that settings started. They then expand country groups, tick feed check
 * boxes and type search queries, and check the rows on screen, the EnabledFEEDS preference and the
 * main screen's tabs. The package-level helpers settings, tapPref, rows, row and click are also
 * used by CountryChoiceTest, so changing them changes both test classes.
 */
package it.lannorio.Country;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import it.lannorio.AppDriver;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/** Settings, "Add feeds": the country list, the ticks and the search filter. */
@RunWith(RobolectricTestRunner.class)
public class AddFeedsTest {

    /**
     * JUnit applies this rule around each test, so every test gets its own AppDriver.Server.
     */
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();

    @Test
    public void tickInTheCountryListAddsTheFeedAsATab() throws Exception {
        LannorioRssReaderActivity main = AppDriver.launch().visible().get();
        AppDriver.waitForFeeds(main, 20000);
        PrefsFragmentActivity prefs = settings(main);
        // The list activity is built from the exact intent that the "Add feeds" entry started, so
        // it gets the same extras a real tap would pass.
        CountryFeedListActivity list = Robolectric.buildActivity(CountryFeedListActivity.class,
                tapPref(prefs, "Add feeds").intent).setup().visible().get();
        ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.lvExp);
        // Only the group rows show at first; a country's feeds appear after its group row is
        // clicked.
        assertEquals("[Italia, United States]", rows(lv).toString());
        click(lv, "Italia");
        assertEquals("[Italia, Cronaca italiana, Economia italiana, United States]", rows(lv).toString());
        // The row shows the feed's title, but the tab it adds later is named by its key,
        // "Economia".
        tick(lv, "Economia italiana");
        // Each screen is left with back, just as a user would leave it.
        list.onBackPressed();
        prefs.onBackPressed();
        // Robolectric does not pass results between activities built on their own, so the settings
        // screen's result code is handed to the main activity by hand.
        shadowOf(main).receiveResult(prefs.getIntent(), shadowOf(prefs).getResultCode(), null);
        AppDriver.idle(300);
        // The ticked feed is added after the feeds that were already enabled.
        assertEquals("[Most recent, US News, US Business, Economia]", AppDriver.tabs(main).toString());
    }

    /** The filter matches a feed's key or its title and keeps the pair together; no hit, no country. */
    @Test
    public void searchKeepsEachFeedsKeyWithItsTitle() throws Exception {
        // One feed is already enabled before the list opens, so the tick below must append to the
        // stored value and keep what is there.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("EnabledFEEDS", "Cronaca").putBoolean("Cronaca", true).commit();
        // The list is built with no intent this time, not through settings.
        CountryFeedListActivity list = Robolectric.buildActivity(CountryFeedListActivity.class).setup().visible().get();
        AppDriver.idle(100);
        ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.lvExp);
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchView).getActionView();
        search.setQuery("us b", false); // the key "US Business" only
        click(lv, "United States");
        assertEquals("[United States, United States business]", rows(lv).toString());
        search.setQuery("states bus", false); // its title only
        assertEquals("[United States, United States business]", rows(lv).toString());
        tick(lv, "United States business");
        // The tick appends the feed key, not its title, to the comma-separated EnabledFEEDS after
        // the feed already stored.
        assertEquals("Cronaca,US Business", PreferenceManager.getDefaultSharedPreferences(list).getString("EnabledFEEDS", null));
        search.setQuery("ITALIANA", false);
        if (!lv.isGroupExpanded(0)) // the expanded state follows the position
            click(lv, "Italia");
        // "ITALIANA" is in upper case and still matches both Italian titles, so the filter ignores
        // case.
        assertEquals("[Italia, Cronaca italiana, Economia italiana]", rows(lv).toString());
        search.setQuery("zzz", false);
        // When no feed matches, the country row is gone too, so no group is left.
        assertEquals("[]", rows(lv).toString());
        search.setQuery("", false);
        // An empty query brings back both countries, counted through the adapter rather than the
        // rows on screen.
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
    }

    /** The drawer's Settings item: the settings screen it starts. */
    static PrefsFragmentActivity settings(Activity main) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The intent that the drawer's Settings item started for a result is turned into a real
        // activity here; a test that needs the request later can read it from prefs.getIntent().
        PrefsFragmentActivity prefs = Robolectric.buildActivity(PrefsFragmentActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().visible().get();
        AppDriver.idle(100);
        return prefs;
    }

    /** Taps the settings entry with this title: the screen it starts. */
    static ShadowActivity.IntentForResult tapPref(PrefsFragmentActivity prefs, String title) {
        // The settings fragment is looked up by its "PrefFrag" tag, and find searches nested
        // categories for the entry with the exact title.
        find(((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentByTag("PrefFrag")).getPreferenceScreen(), title).performClick();
        // The clicked entry's new screen is returned as the pending started-for-result intent, and
        // it is not yet built.
        return shadowOf(prefs).getNextStartedActivityForResult();
    }

    /**
     * Searches depth first in order and returns the first match. Inside a group, a nested match is
     * returned in place of the group, even when the group's own title also matches; null means no
     * entry matched.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            // String.valueOf turns a null title into the text "null", so an entry with no title
            // can match only that literal text.
            Preference p = group.getPreference(i), sub = p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
            if (title.contentEquals(String.valueOf(p.getTitle())) || sub != null)
                return sub != null ? sub : p;
        }
        return null;
    }

    /** The texts of the list's rows on screen, after a layout pass. */
    static List<String> rows(ListView lv) {
        View root = lv.getRootView();
        // An exact 1080 x 1920 pass makes the list create a child view for each row that fits on
        // screen, so rows below that height are not counted.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++)
            out.addAll(AppDriver.texts(lv.getChildAt(i)));
        return out;
    }

    static View row(ListView lv, String text) {
        // The layout pass in rows makes sure the children exist before they are searched.
        rows(lv);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (AppDriver.texts(lv.getChildAt(i)).contains(text))
                return lv.getChildAt(i);
        // The failure message lists the rows on screen so a failed lookup shows what was there.
        throw new AssertionError("no row " + text + " in " + rows(lv));
    }

    static void click(ListView lv, String text) {
        // The position comes from the visible child. row is called again for the click after the
        // layout pass it triggers, so the view passed in is the current one.
        int pos = lv.getPositionForView(row(lv, text));
        // performItemClick takes the path of a real tap, so in an expandable list a group row
        // opens or closes.
        lv.performItemClick(row(lv, text), pos, lv.getItemIdAtPosition(pos));
    }

    /**
     * The check box is clicked directly, so its own listener runs just as on a tap.
     */
    private static void tick(ListView lv, String text) {
        ((CheckBox) row(lv, text).findViewById(R.id.feedCheckBox)).performClick();
    }
}
