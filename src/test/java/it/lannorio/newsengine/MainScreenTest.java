/*
 * Drives the main screen against the local test server: it launches the activity, waits for its
 * feeds, then checks the toolbar, drawer and tabs and the first row of the current list. It then
 * stops the server and pulls to refresh, and finally turns off the network and jumps to the last
 * site. The steps run in order inside one test and build on each other. The refresh step compares
 * the FeedData object from before and after, and the jump runs with the server already stopped.
 * refreshListener reads SwipeRefreshLayout's private listener by reflection, so the test can fire
 * the refresh callback directly.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import it.lannorio.AppDriver;
import it.lannorio.models.FeedData;

/** The app starts on its main screen, and the news tabs list, refresh and jump. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The test reaches the running backend through this rule's server field, and stops it partway
     * through.
     */
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();



    @Test
    public void startListsTabsRefreshesAndJumps() throws Exception {
        // visible() attaches and shows the activity's window, so the list has laid-out child rows
        // that later lines can read.
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewflow);
        // Fails the test if the feeds have not arrived within the 20000 timeout.
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        AppDriver.idle(300);

        // Toolbar, drawer, one tab per enabled feed after "Most recent".
        assertEquals(a.getString(R.string.app_name), ((Toolbar) a.findViewById(R.id.toolbar1)).getTitle());
        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_history).isVisible());
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        // state.feeds holds "Most recent" at index 0 plus one entry per enabled feed, so its size
        // must equal the tab count.
        assertEquals(a.state.feeds.size(), tabs.getTabCount());
        assertEquals(a.getString(R.string.feed_most_recent), tabs.getTabAt(0).getText());
        // trim() drops whitespace around the label, so only the feed name is compared.
        assertEquals("US News", tabs.getTabAt(1).getText().toString().trim());

        // Rows with title, category, relative date and image, from the server's RSS files.
        RecyclerView list = AppDriver.currentList(a);
        // The first text is the title and the last is the relative date, as the following asserts
        // check.
        List<String> row = AppDriver.texts(list.getChildAt(0));
        assertEquals(a.state.feeds.get(0).feedData.feed.get(0).Title.toString(), row.get(0));
        // The first tab mixes both feeds, so the category shown can name either site.
        assertTrue(row.toString(), row.contains("US News") || row.contains("US Business"));
        assertTrue(row.toString(), row.get(row.size() - 1).endsWith("ago"));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.itemImage).getVisibility());

        // Pull to refresh with the server down: a new fetch, its failure shown as the feed's row.
        backend.server.stop();
        backend.server = null;
        // Kept so the test can prove the refresh put a new FeedData in place instead of keeping
        // the old one.
        FeedData before = a.state.feeds.get(0).feedData;
        SwipeRefreshLayout ptr = (SwipeRefreshLayout) list.getParent();
        // Sets the spinner state a real pull would leave, then calls the listener directly; the
        // last assert checks that the spinner is cleared afterwards.
        ptr.setRefreshing(true);
        refreshListener(ptr).onRefresh();
        AppDriver.idle(1500);
        assertNotSame(before, a.state.feeds.get(0).feedData);
        // The list is looked up again, and its first row must now be the FeedError text.
        assertEquals(a.getString(R.string.FeedError), AppDriver.texts(AppDriver.currentList(a).getChildAt(0)).get(0));
        assertTrue(!ptr.isRefreshing());

        // No network: "jump to" the last site; its page shows the network-error label.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int last = a.state.feeds.size() - 1;
        // A RoboMenuItem carrying MENU_JUMPTO runs the same handler as tapping the menu entry.
        a.onOptionsItemSelected(new RoboMenuItem(LannorioRssReaderActivity.MENU_JUMPTO));
        ListView sites = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.feedlist);
        // populateItems makes the ListView create its rows without a layout pass, so items can be
        // read and clicked.
        shadowOf(sites).populateItems();
        // The dialog lists sites in state.feeds order, so position last is the last feed.
        assertEquals(a.state.feeds.get(last).FeedDesc, sites.getItemAtPosition(last).toString());
        shadowOf(sites).performItemClick(last);
        AppDriver.idle(500);
        assertEquals(last, pager.getCurrentItem());
        // Pages are tagged with their position, so findViewWithTag(last) finds the page the jump
        // landed on.
        TextView label = (TextView) pager.findViewWithTag(last).findViewById(R.id.textLabel);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(a.getString(R.string.network_error), label.getText().toString());
    }

    /** The listener the pull gesture ends in (SwipeRefreshLayout keeps it private). */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout l) throws Exception {
        // Depends on the library's private field name "mListener"; if that name changes, this
        // lookup throws NoSuchFieldException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(l);
    }
}
