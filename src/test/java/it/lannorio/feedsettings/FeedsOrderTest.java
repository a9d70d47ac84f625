/*
 * Robolectric tests for the feed order screen, reached through the drawer's Settings entry and the
 * first entry of its feeds category. They reorder rows with a simulated finger drag or with the
 * adapter's drop, remove feeds through each row's confirm dialog, and check EnabledFEEDS, the
 * per-feed flags and the tabs shown later. They also check that the screen refuses to close when
 * no feed is active. openFeedsOrder fills the fields that hold the settings and order screens and
 * their request intents; the tests then use those to hand results back by hand.
 */
package it.lannorio.feedsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.lannorio.AppDriver;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

/**
 * Feed order, opened from settings: reordering by drag, removing a feed, and the rule that the
 * screen cannot be left with no active feed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsOrderTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    /**
     * The fields are set by setUp and openFeedsOrder; the order controller is kept so its
     * lifecycle can be driven to the end.
     */
    private ActivityController<LannorioRssReaderActivity> main;
    private Intent settingsRequest;
    private PrefsFragmentActivity settings;
    private Intent orderRequest;
    private ActivityController<FeedsOrderActivity> order;

    @Before
    public void setUp() throws Exception {
        main = AppDriver.launch().visible();
        assertTrue(AppDriver.waitForFeeds(main.get(), 20000));
    }

    @Test
    public void reorderFeedsFromSettings() throws Exception {
        FeedsOrderActivity o = openFeedsOrder();
        assertEquals("[US News, US Business]", rows(o).toString());
        // Row 1 is dragged up onto row 0's place, so the two US feeds swap.
        drag(list(o), 1, 0);
        assertEquals("[US Business, US News]", rows(o).toString());
        o.onBackPressed();
        assertTrue(o.isFinishing());
        // The finished order screen is taken through pause, stop and destroy, just as the
        // framework would do after finish.
        order.pause().stop().destroy();
        // The order screen's result goes back to settings with code 0 and no data.
        shadowOf(settings).receiveResult(orderRequest, 0, null);
        settings.onBackPressed();
        int code = shadowOf(settings).getResultCode();
        // Reordering in the order screen makes the settings result carry the feeds reload bit.
        assertTrue((code & Utils.RESULT_PREFERENCE_FEEDS_RELOAD) != 0);
        shadowOf(main.get()).receiveResult(settingsRequest, code, null);
        AppDriver.idle(200);
        assertTrue(AppDriver.waitForFeeds(main.get(), 20000));
        // The main screen's tabs follow the new order, after Most recent.
        assertEquals("[Most recent, US Business, US News]", AppDriver.tabs(main.get()).toString());
    }

    /** Drag down, remove with the dialog, and the validity rule: one enabled feed anywhere is enough. */
    @Test
    public void removeFeedsAndNoActiveFeedIsRefused() throws Exception {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main.get());
        // Three feeds are stored, and Cronaca has its own enabled flag set to true.
        p.edit().putString("EnabledFEEDS", "US News,US Business,Cronaca").putBoolean("Cronaca", true).commit();
        FeedsOrderActivity o = openFeedsOrder();
        FeedSettingsAdapter fsa = (FeedSettingsAdapter) list(o).getInputAdapter();
        // drop(0, 2) moves the first row to index 2: [US News, US Business, Cronaca] becomes [US
        // Business, Cronaca, US News].
        fsa.drop(0, 2);
        assertEquals("[US Business, Cronaca, US News]", rows(o).toString());

        remove(o, 0, "US Business");
        assertEquals("[Cronaca, US News]", rows(o).toString());
        // Removing a feed takes its key out of EnabledFEEDS and also deletes its own boolean
        // entry.
        assertEquals("Cronaca,US News", p.getString("EnabledFEEDS", null));
        assertFalse(p.contains("US Business"));

        p.edit().putBoolean("Cronaca", false).commit();
        // Cronaca is now off, but the check still passes while US News stays in the list.
        assertTrue(fsa.checkValidPreferences());
        remove(o, 1, "US News");
        assertEquals("[Cronaca]", rows(o).toString());
        remove(o, 0, "Cronaca"); // the last feed stays
        assertEquals("Cronaca", p.getString("EnabledFEEDS", null));
        // Only Cronaca is left, with its flag false, so no feed is active and the check fails.
        assertFalse(fsa.checkValidPreferences());
        o.onBackPressed();
        // Back is refused, and a toast gives the reason.
        assertFalse(o.isFinishing());
        assertEquals(o.getString(R.string.noActiveFeedsError), ShadowToast.getTextOfLatestToast());

        // With no EnabledFEEDS stored at all, a newly opened order screen refuses back in the same
        // way.
        p.edit().remove("EnabledFEEDS").commit(); // no feed stored at all: none active either
        o = openFeedsOrder();
        o.onBackPressed();
        assertFalse(o.isFinishing());
    }

    /** A finger on a row's handle: down, a move of a row's height per step, up. */
    private static void drag(DragSortListView l, int from, int to) throws Exception {
        // The drag starts on the row's handle, not on the row's body.
        View handle = l.getChildAt(from).findViewById(R.id.drag);
        int[] h = new int[2];
        handle.getLocationOnScreen(h);
        // The touch point is the centre of the handle on screen.
        float x = h[0] + handle.getWidth() / 2f, y = h[1] + handle.getHeight() / 2f;
        // The finger moves one tenth of the total distance per step. For a drag from 1 to 0 with
        // 100 px rows, each step is -10 px, so ten moves reach 100 px up.
        float step = (to - from) * l.getChildAt(0).getHeight() / 10f;
        long t = SystemClock.uptimeMillis();
        // Twelve events go out: i = 0 is down, 1 to 10 are moves, and 11 is up at the same place
        // as the tenth move. Their event times are 20 ms apart.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            l.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x, y + step * Math.min(i, 10), 0));
            // the clock moves on, then one task at a time: the list's drag scroller and drop
            // animation post themselves again until their time is over
            SystemClock.sleep(200);
            // Up to 40 queued main-thread tasks run after each event.
            for (int k = 0; k < 40; k++)
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Taps a row's remove button and confirms the dialog, which names the feed. */
    private static void remove(FeedsOrderActivity o, int row, String feed) {
        // getView with no view to reuse builds a new row view from the adapter, and the click goes
        // to that view's remove button.
        View v = ((FeedSettingsAdapter) list(o).getInputAdapter()).getView(row, null, list(o));
        v.findViewById(R.id.removeFeedItem).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message must name the feed that is about to be removed.
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains(feed));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is run until it is idle, so the removal's follow-up work is done before
        // the next assert.
        ShadowLooper.idleMainLooper();
    }

    private FeedsOrderActivity openFeedsOrder() throws Exception {
        NavigationView nav = (NavigationView) main.get().findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The settings request is kept so that the main activity can be given the settings result
        // later.
        settingsRequest = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(PrefsFragmentActivity.class, settingsRequest).setup().get();
        AppDriver.idle(50);
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("PrefFrag");
        PreferenceCategory feeds = f.findPreference("pref_key_feeds_category_settings");
        // The first entry of the feeds category must be the feed order one before it is clicked.
        assertEquals(settings.getString(R.string.settings_change_feed_order), feeds.getPreference(0).getTitle());
        feeds.getPreference(0).performClick();
        orderRequest = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The order screen is set up from the intent that settings started, and its controller is
        // kept for the lifecycle calls.
        order = Robolectric.buildActivity(FeedsOrderActivity.class, orderRequest).setup();
        FeedsOrderActivity o = order.get();
        AppDriver.idle(50);
        return o;
    }

    private static DragSortListView list(FeedsOrderActivity o) {
        return (DragSortListView) o.findViewById(R.id.dslv);
    }

    private static List<String> rows(FeedsOrderActivity o) {
        FeedSettingsAdapter fsa = (FeedSettingsAdapter) list(o).getInputAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < fsa.getCount(); i++)
            out.add(AppDriver.texts(fsa.getView(i, null, list(o))).get(0));
        return out;
    }
}
