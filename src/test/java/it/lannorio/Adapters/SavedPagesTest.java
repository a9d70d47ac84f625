/*
 * Walks one run of the drawer's saved pages: History, Favourites and Read later. It first opens
 * and marks articles on the news list, then checks each page's order, the page's actions, and that
 * its clear entry empties it. The static helpers open a page, clear it, and read back its titles
 * and empty label; they build on the row helpers of StarReadLaterTest. The tall-screen qualifier
 * lets rows up to position 4 stay laid out, so that holder() finds them.
 */
package it.lannorio.Adapters;

import static it.lannorio.Adapters.StarReadLaterTest.back;
import static it.lannorio.Adapters.StarReadLaterTest.holder;
import static it.lannorio.Adapters.StarReadLaterTest.settle;
import static it.lannorio.Adapters.StarReadLaterTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.lannorio.AppDriver;
import it.lannorio.globals.ListViewHolder;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/** The History, Favourites and Read later pages from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SavedPagesTest {

    /**
     * Each test starts from emptied app stores and singletons, with the local news server running
     * until the test ends.
     */
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();



    @Test
    public void historyFavouritesReadLater() throws Exception {
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        settle(300);
        // Titles of the news tab as first loaded; later lists are compared against these by index.
        List<String> news = titles(a);
        // Opening article 1 twice should give a single History entry, as the assertion under
        // History expects.
        for (int i = 0; i < 2; i++) { // the same article twice
            tap(holder(a, 1));
            settle(500);
            back(a);
            settle(500);
        }
        tap(holder(a, 0));
        settle(500);
        back(a);
        settle(500);
        // Row 3 is only saved for later, while row 2 gets both marks, so the Favourites and Read
        // later pages differ.
        holder(a, 3).readLaterButtonEmpty.performClick();
        holder(a, 2).starButtonEmpty.performClick();
        holder(a, 2).readLaterButtonEmpty.performClick();
        settle(300);

        // History: newest first; an item opens and shares.
        page(a, R.id.nav_history);
        // Expected order is 2, 3, 0, 1: rows 2 and 3 were marked last and come first, then the
        // opened articles 0 and 1. Article 1 appears once even though it was opened twice.
        assertEquals(list(news.get(2), news.get(3), news.get(0), news.get(1)), titles(a));
        holder(a, 2).shareButton.performClick();
        // The share button starts a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("http"));
        ListViewHolder row = holder(a, 1);
        tap(row);
        settle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.relativeLayoutWV).getVisibility());
        // The article view's toolbar is expected to take the row's category text as its title.
        assertEquals(row.tvCat.getText(), ((Toolbar) a.findViewById(R.id.toolbar2)).getTitle());
        back(a);
        settle(500);
        // Reading row 1 (news 3) again moves it to the top, ahead of news 2.
        assertEquals(list(news.get(3), news.get(2), news.get(0), news.get(1)), titles(a)); // now read last

        // Favourites, cleared after confirming: the item also saved for later keeps that mark.
        page(a, R.id.nav_starred);
        assertEquals(list(news.get(2)), titles(a));
        clear(a, LannorioRssReaderActivity.MENU_CLEAR_FAVORITE, "Favourites cleared");
        assertEquals("No favourite articles yet", label(a));
        page(a, R.id.nav_news);
        // Clearing favourites removes only the star; row 2 keeps its read-later mark.
        assertEquals(View.VISIBLE, holder(a, 2).starButtonEmpty.getVisibility());
        assertEquals(View.VISIBLE, holder(a, 2).readLaterButtonFull.getVisibility());

        // Read later: by publication date, newest first.
        page(a, R.id.nav_read_later);
        assertEquals(list(news.get(2), news.get(3)), titles(a));
        clear(a, LannorioRssReaderActivity.MENU_CLEAR_READLATER, "Read later list cleared");
        assertEquals("No articles saved to read later", label(a));
        // With Read later empty, the drawer's counter is expected to be hidden.
        assertEquals(null, StarReadLaterTest.counter(a));

        page(a, R.id.nav_history);
        clear(a, LannorioRssReaderActivity.MENU_CLEAR_HISTORY, "History cleared");
        assertEquals("No articles read yet", label(a));
        page(a, R.id.nav_news);
        // Row 1 was read and row 4 never was, so matching title colours show the row reads as
        // unread once History is cleared.
        assertEquals(holder(a, 4).tv1.getCurrentTextColor(), holder(a, 1).tv1.getCurrentTextColor());
    }

    /** Opens a drawer item, as a tap in the drawer does. */
    public static void page(LannorioRssReaderActivity a, int navId) throws Exception {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(navId, 0);
        // Lets the new page load and lay out its list before the caller reads it.
        settle(300);
    }

    /** Picks the page's clear entry from the toolbar's menu, confirms, and reads the toast. */
    public static void clear(LannorioRssReaderActivity a, int menuId, String toast) throws Exception {
        // The assertion fails if the toolbar's menu did not handle the entry.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar1)).getMenu().performIdentifierAction(menuId, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        // The toast text is how the test knows the clear completed.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The titles of the list on screen. */
    public static List<String> titles(LannorioRssReaderActivity a) {
        RecyclerView rv = AppDriver.currentList(a);
        List<String> out = new ArrayList<String>();
        // Stops at whichever comes first: a hidden list, the end of the adapter, or six rows.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getAdapter().getItemCount() && i < 6; i++) {
            ListViewHolder h = holder(a, i);
            // A position with no bound holder (off screen) yields null, so a shorter screen
            // changes the list rather than failing here.
            out.add(h == null ? null : h.tv1.getText().toString());
        }
        return out;
    }

    /** The page's empty label, or null. */
    public static String label(LannorioRssReaderActivity a) {
        // The list's grandparent is taken as the page that also holds the empty label.
        View page = (View) AppDriver.currentList(a).getParent().getParent();
        TextView tv = (TextView) page.findViewById(R.id.textLabel);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    /**
     * Builds a plain ArrayList so that assertEquals compares element by element, in order, against
     * titles().
     */
    public static List<String> list(String... s) {
        List<String> out = new ArrayList<String>();
        for (String x : s)
            out.add(x);
        return out;
    }
}
