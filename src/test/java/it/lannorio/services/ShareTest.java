package it.lannorio.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import it.lannorio.AppDriver;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/**
 * Share, invite friends, feedback mail, the app's web page and the promoted apps open their
 * intents; the chooser's callback reaches ChooserReceiver, which logs the analytics event.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    private LannorioRssReaderActivity a;

    @Before
    public void setUp() throws Exception {
        a = AppDriver.launch().visible().get();
        // The tests share from the list's first row, so the feeds must have loaded before any test
        // starts.
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        AppDriver.idle(300);
    }


    @Test
    public void drawerAndRowOpenTheirIntents() throws Exception {
        // Share from a row of the list: the chooser over the article's title and link.
        View row = AppDriver.currentList(a).getChildAt(0);
        row.findViewById(R.id.shareButton).performClick();
        Intent share = chosen(next(), Intent.ACTION_SEND);
        assertFalse(share.getStringExtra(Intent.EXTRA_SUBJECT).isEmpty());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://localhost:8089/"));
        // Invite friends: the app's store page as text.
        tapDrawer(R.id.nav_invite_friends);
        Intent invite = chosen(next(), Intent.ACTION_SEND);
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("id=it.lannorio.androidnoticias"));
        // Feedback: a mail to support with the app's name in the subject, in a "Send with" chooser.
        tapDrawer(R.id.nav_contact);
        Intent chooser = next();
        assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chosen(chooser, Intent.ACTION_SENDTO);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@newsapp.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Contact form for " + a.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The app's web page, and the promoted app (not installed: its store page).
        tapDrawer(R.id.nav_app_web_page);
        assertEquals("http://localhost:8089/", next().getDataString());
        tapDrawer(R.id.nav_promote_app_1);
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("details?id=com.example.weather&referrer="));
        // Promotions with no country or language listed stay hidden.
        Menu menu = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_promote_app_1).isVisible());
        assertFalse(menu.findItem(R.id.nav_promote_app_2).isVisible());
    }

    @Test
    public void chooserCallbackLogsTheEvent() throws Exception {
        AppDriver.currentList(a).getChildAt(0).findViewById(R.id.shareButton).performClick();
        sendChosen();
        assertTrue(logged("name=article_share_sent", "browsed_from=main_screen:Most recent", "share_with=com.example.mail"));
        tapDrawer(R.id.nav_invite_friends);
        sendChosen();
        assertTrue(logged("name=sidebar_share_sent", "share_with=com.example.mail"));
        tapDrawer(R.id.nav_contact);
        sendChosen();
        assertTrue(logged("name=feedback_sent", "share_with=com.example.mail"));
    }

    private void tapDrawer(int id) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call takes the next started
     * activity in order. The asserts must follow the order of the taps.
     */
    private Intent next() throws Exception {
        // Lets the tap's work run before the recorded start is read.
        AppDriver.idle(100);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue(i != null);
        return i;
    }

    /**
     * Fails unless the intent is a chooser wrapping a target with the given action, and returns
     * that target.
     */
    private static Intent chosen(Intent chooser, String action) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    /**
     * Does what the system does once the user picks an app in the chooser: sends the chooser's
     * PendingIntent (lost from the recorded chooser intent, so looked up) with the chosen app.
     */
    private void sendChosen() throws Exception {
        // Takes the chooser's intent off the queue, so a later next() sees only the starts that
        // come after it.
        next();
        // FLAG_NO_CREATE only looks up the PendingIntent the app made with request code 0 and this
        // action. If there is none, this gives null and the send below fails.
        PendingIntent pi = PendingIntent.getBroadcast(a, 0, new Intent("it.lannorio.share.SHARE_ACTION"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent supplies EXTRA_CHOSEN_COMPONENT, and its package is what the log must
        // show as share_with.
        pi.send(a, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "Send")));
        AppDriver.idle(200);
    }

    /**
     * True only when a single log entry holds every part; parts split over several entries do not
     * count. Entries from earlier steps stay in the log, so each check uses a different event
     * name.
     */
    private static boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            boolean all = true;
            for (String p : parts)
                all &= item.msg.contains(p);
            if (all)
                return true;
        }
        return false;
    }
}
