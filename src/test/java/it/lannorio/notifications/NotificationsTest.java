/*
 * Tests popular-article notifications, their tap and dismissal, the push token registration and
 * the notification permission dialog, all against the local server. setUp runs before each test
 * and installs a test WorkManager with a synchronous executor, so work runs on the calling thread.
 * Tests give articles a score by posting read actions through http(), then trigger a notification
 * from an FCM intent, the periodic job driven by TestDriver, or sendNotification directly. They
 * then poll the shadow NotificationManager through waitForNotifications. Server-side effects are
 * checked through the backend's actionCount and tokenRegistration, and token changes are awaited
 * by polling the PUSH_TOKEN preference.
 */
package it.lannorio.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import it.lannorio.AppDriver;
import it.lannorio.DataBase.NotifiedItemManager;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.FCMService;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.services.NotificationCancelService;

/**
 * Push notifications of popular articles, from FCM or the periodic job, their tap and
 * dismissal, and the token registration with the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    private Context ctx;

    /**
     * Must run before anything enqueues work, or WorkManager would not be the test instance the
     * later TestDriver calls use.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // WorkManager is set up as a test one, which runs its work at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }


    @Test
    public void fcmMessageNotifiesBestArticleAndTapOpensIt() throws Exception {
        // The controller is kept because the tapped notification's intent is later delivered to it
        // through newIntent.
        ActivityController<LannorioRssReaderActivity> ac = AppDriver.launch();
        LannorioRssReaderActivity a = ac.get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        // One more read gives the article at index 3 the score the assertions expect, so the
        // notification must name it.
        JSONObject best = popular().getJSONObject(3);
        read(best.getString("link"), 1);

        // Imitates an FCM data message whose action extra asks for the popular-article check.
        Robolectric.buildService(FCMService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("action", "check_popular_art").putExtra("google.sent_time", 4242L)).create().startCommand(0, 1);
        Notification n = waitForNotifications(1).get(0);
        assertEquals("popular_article", n.getChannelId());
        assertEquals(best.getString("nfname"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(best.getString("title"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Replays the notification tap by handing its saved content Intent to the running
        // activity.
        ac.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        AppDriver.idle(1000);
        assertEquals(best.getString("nfname"), ((Toolbar) a.findViewById(R.id.toolbar2)).getTitle().toString());
        // The tap must report exactly one "nopen" action for the link to the server.
        assertEquals(1, backend.server.actionCount("nopen", best.getString("link")));
    }

    @Test
    public void periodicJobNotifiesBestScoredNotReadNotNotified() throws Exception {
        assertTrue(AppDriver.waitForFeeds(AppDriver.launch().get(), 20000));
        // The job runs in a new process, where no screen has loaded the feeds.
        AppDriver.freshProcess();
        JSONArray pa = popular();
        // Scores are set as a = 3 reads, b = 2 and c = 1. b is then saved as read on the device,
        // so the first run must pick a. The second run must pick c, because a is already notified
        // and b is read.
        String a = pa.getJSONObject(5).getString("link"), b = pa.getJSONObject(6).getString("link");
        String c = pa.getJSONObject(1).getString("link");
        read(a, 3);
        read(b, 2);
        read(c, 1);
        NewsItem item = new NewsItem();
        item.link = b;
        // The server's date is in seconds, and Date takes milliseconds.
        item.date = new Date(pa.getJSONObject(6).getLong("date") * 1000L);
        ReadItemManager.getInstance().saveReadItem(item);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A setting of "8" becomes the 8-hour repeat interval asserted below.
        prefs.edit().putString("NotificationSetting", "8").commit();

        Notifications.setupWorkmanagerJob(ctx, Notifications.getNot(ctx));
        WorkInfo job = null;
        // Keeps the last ENQUEUED entry under the tag; if none exists, job stays null and the next
        // line throws.
        for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosByTag("NotificationJob").get())
            job = w.getState() == WorkInfo.State.ENQUEUED ? w : job;
        assertEquals(TimeUnit.HOURS.toMillis(8), job.getPeriodicityInfo().getRepeatIntervalMillis());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        // Marking the constraints and the period delay as met makes the synchronous executor run
        // one period of the job now.
        driver.setAllConstraintsMet(job.getId());
        driver.setPeriodDelayMet(job.getId());
        assertEquals(pa.getJSONObject(5).getString("title"), text(waitForNotifications(1).get(0)));
        AppDriver.idle(20);
        // A second period, which must add the next-best article.
        driver.setAllConstraintsMet(job.getId());
        driver.setPeriodDelayMet(job.getId());
        List<Notification> shown = waitForNotifications(2);
        assertEquals(2, shown.size());
        // The order of posted notifications is not fixed, so c's title may be either one.
        assertTrue(pa.getJSONObject(1).getString("title").equals(text(shown.get(0)))
                || pa.getJSONObject(1).getString("title").equals(text(shown.get(1))));
        assertTrue(NotifiedItemManager.getInstance().isNotified(c));
    }

    @Test
    public void dismissingNotificationReportsCancel() throws Exception {
        AppDriver.idle(100);
        NewsItem item = new NewsItem();
        item.link = "http://localhost:8089/article/us_news/1";
        item.title = "Winter storm hits the Midwest";
        item.newsfeed = "US News";
        Notifications.sendNotification(ctx, item, 77L);
        // deleteIntent is what the system fires on swipe-away; its saved Intent starts the cancel
        // service directly.
        Intent dismissed = shadowOf(waitForNotifications(1).get(0).deleteIntent).getSavedIntent();
        Robolectric.buildService(NotificationCancelService.class, dismissed).create().startCommand(0, 1);
        // Polls up to 100 times, 50 each, because the cancel report reaches the server
        // asynchronously.
        for (int i = 0; i < 100 && backend.server.actionCount("ncancel", item.link) == 0; i++)
            AppDriver.idle(50);
        assertEquals(1, backend.server.actionCount("ncancel", item.link));
    }

    @Test
    public void tokenRegisteredAndRegisteredAgainOnChanges() throws Exception {
        AppDriver.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // With old set to null, this waits for the first token to be stored.
        String token = waitForRegistration(prefs, null);
        JSONObject reg = new JSONObject(backend.server.tokenRegistration(token));
        // No notification setting is stored yet, so the registration sends 0.
        assertEquals(0, reg.getInt("not"));
        assertEquals(ctx.getPackageName(), reg.getString("app"));
        assertTrue(reg.has("postnotificationgranted"));

        // The settings screen's result bit 64 runs ensureNotificationJob: a new setting registers again.
        prefs.edit().putString("NotificationSetting", "12").commit();
        Notifications.ensureNotificationJob(ctx);
        // PUSH_not reaching 12 shows the registration with the new setting has finished.
        for (int i = 0; i < 100 && prefs.getInt("PUSH_not", 0) != 12; i++)
            AppDriver.idle(50);
        assertEquals(12, new JSONObject(backend.server.tokenRegistration(token)).getInt("not"));

        // A NEW_TOKEN intent carrying "fresh-token" replaces the stored token.
        Robolectric.buildService(FCMService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .putExtra("token", "fresh-token")).create().startCommand(0, 1);
        waitForRegistration(prefs, token);
        // The server drops the old token's registration, and the new one names it as oldtoken.
        assertNull(backend.server.tokenRegistration(token));
        assertEquals(token, new JSONObject(backend.server.tokenRegistration("fresh-token")).getString("oldtoken"));
    }

    /** Android 13: the explaining dialog at most every 8 days, and never after two refusals. */
    @Test
    public void notificationPermissionDialogLimits() throws Exception {
        LannorioRssReaderActivity a = AppDriver.launch().get();
        // The first call only requests the permission; no explaining dialog is shown yet.
        a.checkPostNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        SharedPreferences p = a.getSharedPreferences("NotificationPermissionPrefs", Context.MODE_PRIVATE);
        int shown = ShadowDialog.getShownDialogs().size();
        // Each round shows the dialog, refuses it, and checks that an immediate repeat shows
        // nothing (the latest dialog is unchanged). It then sets the last-shown time to 1 so the
        // 8-day wait counts as over.
        for (int i = 0; i < 2; i++) {
            a.checkPostNotificationPermission();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppDriver.idle(20);
            a.checkPostNotificationPermission();
            assertSame(d, ShadowDialog.getLatestDialog());
            p.edit().putLong("PostNotificationLastDialogShown", 1).commit();
        }
        // After two refusals no dialog appears even with the wait over, so exactly two were added.
        a.checkPostNotificationPermission();
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
    }

    // ---- helpers

    private static String waitForRegistration(SharedPreferences prefs, String old) throws Exception {
        // Loops up to 200 times, 50 each, until a token exists and differs from old; it returns
        // whatever is stored at the end, possibly null.
        for (int i = 0; i < 200 && (prefs.getString(Tokens.PUSH_TOKEN, null) == null
                || prefs.getString(Tokens.PUSH_TOKEN, "").equals(old)); i++)
            AppDriver.idle(50);
        return prefs.getString(Tokens.PUSH_TOKEN, null);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static JSONArray popular() throws Exception {
        // Asks for the popular articles of both feeds, the same ones the app uses.
        return new JSONArray(http("GET", "/pa?app=x&f=us_news&f=us_business", null));
    }

    /** Records reads of link by other readers, which make its score on the server. */
    private static void read(String link, int times) throws Exception {
        for (int i = 0; i < times; i++)
            http("POST", "/as", new JSONObject().put("action", "read").put("link", link).toString());
    }

    private static String http(String method, String path, String body) throws Exception {
        // Talks to the backend directly on AppDriver.PORT, bypassing the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // The "\A" delimiter makes the whole body one token; an empty body gives "".
        Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private List<Notification> waitForNotifications(int count) throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 times, 50 each, and returns the list even if fewer than count arrived,
        // so callers check the size.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().size() < count; i++)
            AppDriver.idle(50);
        return shadowOf(nm).getAllNotifications();
    }
}
