/*
 * Checks the change-log dialog and the rate-the-app prompt over repeated app starts. launch()
 * starts a new activity and reports a dialog only if the latest AlertDialog changed during that
 * start. State lives on between starts in the default preferences (ChangeLogLastVersion) and in
 * the "apprater" preferences (launch_count, date_firstlaunch), which the tests write directly to
 * set up each case.
 */
package it.lannorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.lannorio.AppDriver;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/** The change log at the start and from the drawer, and the rate-the-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLogRaterTest {

    /**
     * Milliseconds in a day, used to move date_firstlaunch back by whole days.
     */
    private static final long DAY = 86400000L;
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    /**
     * Replaced on every launch(), so drawer and store checks use the newest activity.
     */
    private LannorioRssReaderActivity main;



    @Test
    public void changeLogAtFirstRunAfterUpdateAndFromTheDrawer() throws Exception {
        // On a first run, the full log is shown under "Change log", including the older 3.4.0
        // entry.
        AlertDialog log = launch();
        assertEquals("Change log", String.valueOf(shadowOf(log).getTitle()));
        String text = String.valueOf(shadowOf(log).getMessage());
        assertTrue(text, text.contains("3.4.5") && text.contains("Faster loading of the feeds") && text.contains("3.4.0"));
        log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // After OK, a restart shows no dialog.
        assertNull(launch()); // the running version's log was shown

        // With 3.4.0 stored, the dialog turns into "What's new" and lists only entries newer than
        // 3.4.0.
        prefs().edit().putString("ChangeLogLastVersion", "3.4.0").commit(); // an update from 3.4.0
        log = launch();
        assertEquals("What's new", String.valueOf(shadowOf(log).getTitle()));
        text = String.valueOf(shadowOf(log).getMessage());
        assertTrue(text, text.contains("3.4.5") && text.contains("Dark colours that follow the system"));
        assertFalse(text, text.contains("3.4.0") || text.contains("Read later list"));
        log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // Confirming stores the running version, 3.4.5.
        assertEquals("3.4.5", prefs().getString("ChangeLogLastVersion", null));

        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_changelog).isVisible());
        // The drawer entry always shows the full log, older entries included.
        nav.getMenu().performIdentifierAction(R.id.nav_changelog, 0);
        log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change log", String.valueOf(shadowOf(log).getTitle()));
        assertTrue(String.valueOf(shadowOf(log).getMessage()).contains("Read later list"));
    }

    /** The prompt needs 7 launches and 3 days; Later restarts the days; Rate opens the store, once. */
    @Test
    public void ratePromptAfterLaunchesAndDays() throws Exception {
        // The current version is stored first so that no change log appears and no dialog other
        // than the rate prompt can show.
        prefs().edit().putString("ChangeLogLastVersion", "3.4.5").commit();
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // The count starts at 5: the next start makes 6, which is too few, and the one after makes
        // 7, with the first launch 4 days back.
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        assertNull(launch()); // 6 launches
        AlertDialog rate = launch(); // 7 launches, 4 days
        assertEquals("Rate News", String.valueOf(shadowOf(rate).getTitle()));
        // Later resets the day count, so the next start (8 launches, 0 days) shows nothing.
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // later
        AppDriver.idle(100);
        assertNull(launch()); // 8 launches, 0 days
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        assertNull(launch()); // 2 days
        // Three days and one second is just past the 3-day threshold, so the prompt returns.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 3 * DAY - 1000).commit();
        rate = launch();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("market://details?id=" + main.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 9 * DAY).commit();
        assertNull(launch()); // rated: never again
        // 5 stored plus six launch() calls gives 11; the count keeps rising after the rating.
        assertEquals(11, AppRater.get_launch_count(main));
    }

    /** Starts the app; the dialog this start showed, or null. */
    private AlertDialog launch() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main = AppDriver.launch().visible().get();
        AppDriver.idle(200);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Identity comparison: an unchanged latest dialog means this start showed none.
        return after == before ? null : after;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
