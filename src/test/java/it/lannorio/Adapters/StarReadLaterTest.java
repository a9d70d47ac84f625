package it.lannorio.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import it.lannorio.AppDriver;
import it.lannorio.globals.ListViewHolder;
import it.lannorio.newsengine.BadgeDrawerArrowDrawable;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/** Star and read-later from a row's buttons and menu and from the article's buttons. */
@RunWith(RobolectricTestRunner.class)
public class StarReadLaterTest {

    /**
     * A rule, so each test gets its own AppDriver.Server.
     */
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();



    @Test
    public void starAndReadLaterFromRowAndArticle() throws Exception {
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        settle(300);
        ListViewHolder row = holder(a, 0);
        String title = row.tv1.getText().toString();

        row.starButtonEmpty.performClick();
        settle(300);
        assertEquals(View.VISIBLE, row.starButtonFull.getVisibility());
        // The snackbar is read after each action, since a newer one replaces it.
        assertEquals("Saved to favourites", snackbar(a));
        holder(a, 0).readLaterButtonEmpty.performClick();
        settle(300);
        assertEquals("Saved to read later", snackbar(a));
        // First run: the drawer toggle says "new" until the drawer is opened, the item counts 1.
        assertEquals("1", counter(a));
        assertEquals("new", badge(a));

        // The article's buttons show both marks and take them off.
        row = holder(a, 0);
        tap(row);
        settle(500);
        a.findViewById(R.id.floatingActionButton).performClick();
        settle(300);
        a.findViewById(R.id.fab_star).performClick();
        a.findViewById(R.id.floatingActionButton).performClick();
        a.findViewById(R.id.fab_read_later).performClick();
        settle(300);
        back(a);
        settle(500);
        row = holder(a, 0);
        assertEquals(title, row.tv1.getText().toString());
        assertEquals(View.VISIBLE, row.starButtonEmpty.getVisibility());
        assertEquals(View.VISIBLE, row.readLaterButtonEmpty.getVisibility());
        // With the read-later list empty, the counter is hidden and null, not "0".
        assertEquals(null, counter(a));

        // ... and put them back on.
        tap(row);
        settle(500);
        a.findViewById(R.id.floatingActionButton).performClick();
        // Only read later is put back. The star stays off.
        a.findViewById(R.id.fab_read_later).performClick();
        back(a);
        settle(500);
        assertEquals(View.VISIBLE, holder(a, 0).readLaterButtonFull.getVisibility());
        assertEquals("1", counter(a));

        // The row's menu (the three-dot rows' popup, R.menu.itemactions).
        PopupMenu menu = new PopupMenu(a, holder(a, 1).itemView);
        menu.inflate(R.menu.itemactions);
        holder(a, 1).onMenuItemClick(menu.getMenu().findItem(R.id.item_news_action_read_later));
        holder(a, 1).onMenuItemClick(menu.getMenu().findItem(R.id.item_news_action_star));
        settle(300);
        assertEquals(View.VISIBLE, holder(a, 1).readLaterButtonFull.getVisibility());
        assertEquals(View.VISIBLE, holder(a, 1).starButtonFull.getVisibility());
        // The counter counts read-later items, here rows 0 and 1.
        assertEquals("2", counter(a));
    }

    public static ListViewHolder holder(LannorioRssReaderActivity a, int pos) {
        RecyclerView list = AppDriver.currentList(a);
        // Holders change while a change animation runs, so the lookup waits for it. The result is
        // null for a row that is not laid out.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // lets the row's change animation end
        return (ListViewHolder) list.findViewHolderForAdapterPosition(pos);
    }

    /** Lets background threads post back, then runs the main looper's clock on (frames, animations). */
    public static void settle(long ms) throws InterruptedException {
        // Background threads go first so that what they post is on the main looper before it runs.
        AppDriver.idle(ms);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The back key, as the device sends it. */
    public static void back(LannorioRssReaderActivity a) {
        // Both key down and key up are sent, since the activity's back handling runs on key up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A tap on the row: its card takes it when it listens, else it falls to the row's root. */
    public static void tap(ListViewHolder row) {
        (row.row.hasOnClickListeners() ? row.row : row.itemView).performClick();
    }

    /** The text of the snackbar on screen, or null. */
    public static String snackbar(LannorioRssReaderActivity a) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // a new snackbar waits for the old one to go
        View bar = find(a.getWindow().getDecorView(), Snackbar.SnackbarLayout.class);
        // The bar's first text is its message.
        return bar == null ? null : AppDriver.texts(bar).get(0);
    }

    /** The drawer's read-later counter, or null when hidden. */
    public static String counter(LannorioRssReaderActivity a) {
        NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
        View v = nav.getMenu().findItem(R.id.nav_read_later).getActionView();
        return v.getVisibility() == View.VISIBLE ? ((TextView) v.findViewById(R.id.item_counter)).getText().toString() : null;
    }

    /** The text on the drawer toggle's badge, or null when it shows the plain toggle. */
    public static String badge(LannorioRssReaderActivity a) throws Exception {
        Object d = ((Toolbar) a.findViewById(R.id.toolbar1)).getNavigationIcon();
        // Null also when the toggle is a plain DrawerArrowDrawable.
        if (!(d instanceof BadgeDrawerArrowDrawable))
            return null;
        // This is a reflective read of the private field text, so renaming that field breaks this
        // helper.
        Field text = BadgeDrawerArrowDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(d);
    }

    public static View find(View v, Class<?> cls) {
        // Only visible views match. Children are searched last to first, so the view drawn on top,
        // such as the newest snackbar, is found first.
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE)
            return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null)
                    return f;
            }
        return null;
    }
}
