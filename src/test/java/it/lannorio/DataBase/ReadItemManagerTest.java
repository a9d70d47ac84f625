/*
 * Robolectric test for the rules behind the star and read-later marks. It marks the first two news
 * rows through their buttons, clears the Read later page and then the Favourites page from their
 * menus, and checks each row's buttons and the Favourites list. It shows that clearing Read later
 * does not unstar an item, and that an item unstarred a moment ago stays listed until Favourites
 * is cleared. The helpers used to do this come from SavedPagesTest and StarReadLaterTest, and the
 * taller h1200dp screen is set for the class.
 */
package it.lannorio.DataBase;

import static it.lannorio.Adapters.SavedPagesTest.clear;
import static it.lannorio.Adapters.SavedPagesTest.label;
import static it.lannorio.Adapters.SavedPagesTest.list;
import static it.lannorio.Adapters.SavedPagesTest.page;
import static it.lannorio.Adapters.SavedPagesTest.titles;
import static it.lannorio.Adapters.StarReadLaterTest.holder;
import static it.lannorio.Adapters.StarReadLaterTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import it.lannorio.AppDriver;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/** The rules under the star and read-later marks: the clears and the grace time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ReadItemManagerTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    private LannorioRssReaderActivity a;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a visible main activity whose feeds have loaded, then lets
        // pending work run for 300 ms.
        a = AppDriver.launch().visible().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        settle(300);
    }


    /**
     * Clearing Read later keeps a starred item's star (row and Favourites); an item unstarred
     * less than two hours ago stays in Favourites until Favourites is cleared.
     */
    @Test
    public void clearReadLaterKeepsStarAndClearEndsGraceTime() throws Exception {
        // The titles are taken before any mark is set, so the Favourites page can be compared with
        // the first two news items.
        List<String> news = titles(a);
        // Row 0 gets both a star and read later.
        holder(a, 0).starButtonEmpty.performClick();
        holder(a, 0).readLaterButtonEmpty.performClick();
        // Row 1 is starred and then unstarred at once, so its unstar falls inside the two-hour
        // grace time.
        holder(a, 1).starButtonEmpty.performClick();
        holder(a, 1).starButtonFull.performClick();
        settle(300);

        page(a, R.id.nav_read_later);
        clear(a, LannorioRssReaderActivity.MENU_CLEAR_READLATER, "Read later list cleared");
        page(a, R.id.nav_news);
        // After Read later is cleared, row 0 keeps its full star, and its read-later button is
        // back to empty.
        assertEquals(View.VISIBLE, holder(a, 0).starButtonFull.getVisibility());
        assertEquals(View.VISIBLE, holder(a, 0).readLaterButtonEmpty.getVisibility());
        assertEquals(View.VISIBLE, holder(a, 1).starButtonEmpty.getVisibility());

        page(a, R.id.nav_starred);
        // Favourites still lists row 1, which was unstarred within the grace time, after row 0,
        // which is still starred.
        assertEquals(list(news.get(0), news.get(1)), titles(a));
        clear(a, LannorioRssReaderActivity.MENU_CLEAR_FAVORITE, "Favourites cleared");
        // Clearing Favourites also drops the item in grace time, so the page shows its empty text.
        assertEquals("No favourite articles yet", label(a));
    }
}
