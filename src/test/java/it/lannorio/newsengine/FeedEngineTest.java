package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

import it.lannorio.AppDriver;
import it.lannorio.globals.Globals;
import it.lannorio.models.FeedData;
import it.lannorio.utils.Utils;

/** What the news tabs rest on: the feed answer's parsing, the mirror list, the blacklist rules. */
@RunWith(RobolectricTestRunner.class)
public class FeedEngineTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();



    /** Runs a FeedRunnable for the tab idx and returns what it hands to the handler. */
    private static FeedData fetch(String url, int idx) {
        // Only built, not created: the runnable needs just the activity and its time formatter,
        // set next.
        LannorioRssReaderActivity a = Robolectric.buildActivity(LannorioRssReaderActivity.class).get();
        a.pt = Globals.getInstance().getPrettyTime();
        final FeedData[] out = new FeedData[1];
        // run() works on the test thread; the handler posts to the main looper, which is idled
        // before out[0] is read.
        new FeedRunnable(url, a, idx, "ERR", null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                out[0] = (FeedData) m.obj;
            }
        }).run();
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    @Test
    public void feedAnswersAreParsed() {
        // it_economia.xml's last item has no date (nor category): no relative date, and not the
        // oldest date.
        FeedData fd = fetch("it_economia", 2);
        // 1 is a parsed answer; 0 is the error answer seen below.
        assertEquals(1, fd.returnCode);
        assertEquals(2, fd.idx);
        assertEquals(5, fd.feed.size());
        assertFalse(fd.multisite);
        assertNull(fd.feed.get(4).PubDate);
        assertEquals("", fd.feed.get(4).PrettyPubDate);
        // The oldest date comes from item 3, the last one that has a date; the undated item 4 is
        // skipped.
        assertEquals(fd.feed.get(3).PubDate, fd.oldestDate);
        // The mixed feed names each item's site.
        fd = fetch("/mr?f=us_news&f=us_business", 0);
        assertTrue(fd.multisite);
        // The server's error answer: one row, the oldest date a day back.
        fd = fetch("nosuchfeed", 1);
        assertEquals(0, fd.returnCode);
        assertEquals(1, fd.feed.size());
        // 86400000 ms is one day; a minute of slack allows for the time the fetch took.
        assertTrue(Math.abs(System.currentTimeMillis() - 86400000L - fd.oldestDate.getTime()) < 60000);
        // An answer that is not JSON: the error row, for the tab that asked.
        fd = fetch("http://localhost:8089/appver", 3);
        assertEquals(3, fd.idx);
        assertEquals("ERR", fd.feed.get(0).Title.toString());
    }

    @Test
    public void mirrorsFallBackToTheNextServer() throws Exception {
        Globals g = Globals.getInstance();
        String[] servers = g.getSERVERS_ARRAY();
        try {
            // Nothing listens on port 1, so the request has to fall back to the second mirror.
            g.setSERVERS_ARRAY(new String[]{"http://localhost:1", "http://localhost:8089"});
            assertTrue(Utils.getURLFromMirrors(RuntimeEnvironment.getApplication(), "us_news").contains("Winter storm"));
            // Every mirror down: the tab gets the error row.
            g.setSERVERS_ARRAY(new String[]{"http://localhost:1"});
            FeedData fd = fetch("us_news", 1);
            assertEquals(0, fd.returnCode);
            assertEquals("ERR", fd.feed.get(0).Title.toString());
        } finally {
            // Restored because the mirror list lives in the shared Globals.
            g.setSERVERS_ARRAY(servers);
        }
    }

    @Test
    public void blacklistMatchesHostsDomainsAndSubdomains() throws Exception {
        CrashWrapperApp app = (CrashWrapperApp) RuntimeEnvironment.getApplication();
        Thread.sleep(300); // the start's own download, on a worker thread, is over
        // The downloaded list, unsorted, as the loader finds it in files/blist.
        FileWriter w = new FileWriter(new File(app.getFilesDir(), "blist"));
        w.write("tracker.net\nblocked.example.com\nbbc.co.uk\n");
        w.close();
        // The runnable is given the same URL that is stored as the last one, with the list already
        // in files/blist.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LastBlackListUrl", "u").commit();
        Globals.getInstance().new BLDownloadRunnable(app, "u").run();

        assertTrue(blocked(app, "http://tracker.net/x"));
        assertTrue(blocked(app, "https://a.b.tracker.net/x"));
        assertTrue(blocked(app, "http://news.blocked.example.com/a"));
        assertFalse(blocked(app, "http://other.example.com/"));
        // Country second-level domains count one label more.
        assertTrue(blocked(app, "http://www.bbc.co.uk/news"));
        assertFalse(blocked(app, "http://www.itv.co.uk/"));
        // Mail links and one-label hosts are never blocked.
        assertFalse(blocked(app, "mailto:x@tracker.net"));
        assertFalse(blocked(app, "http://localhost:8089/"));
        // A list the server does not have (404): the list in hand stays, and is asked for again.
        Globals.getInstance().new BLDownloadRunnable(app, "http://localhost:8089/nosuchlist.txt").run();
        assertTrue(blocked(app, "http://tracker.net/x"));
        // The stored URL is not replaced after the 404, so that list is asked for again next time.
        assertEquals("u", PreferenceManager.getDefaultSharedPreferences(app).getString("LastBlackListUrl", null));
    }

    private static boolean blocked(CrashWrapperApp app, String url) {
        return Blacklist.isUrlBlacklisted(app, Uri.parse(url));
    }
}
