/*
 * Robolectric test that opens an article from the news list and checks it: the page in the
 * WebView, the read mark, the floating menu's actions, how tapped links are routed, and the way
 * back to the list. The AppDriver.Server rule gives each test the backend. setUp runs the
 * blacklist download again, on the test thread, so the blocked host is known before links are
 * tried. Links reach the WebView's client as requests built by tap(), as though the user had
 * tapped them.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import it.lannorio.AppDriver;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.globals.Globals;
import it.lannorio.models.FeedItem;

/** A tapped row opens the article; its buttons, its links' routing, and back to the list. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * Gives each test the backend for the app to load from.
     */
    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();

    @Before
    public void setUp() throws Exception {
        // The start's blacklist download may have run before the server was up: run it again.
        Globals.getInstance().new BLDownloadRunnable(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.RemoteConfigDefault_urls_blacklist)).run();
    }


    @Test
    public void tappedRowOpensArticleAndBackReturns() throws Exception {
        // Images off, so "load images" has something to do.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ImagesDownload", "N").commit();
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        AppDriver.idle(300);
        // The first item of the first feed, shown in row 0.
        FeedItem fi = a.state.feeds.get(0).feedData.feed.get(0);
        RecyclerView list = AppDriver.currentList(a);
        list.getChildAt(0).performClick();
        AppDriver.idle(800);

        // The article: the feed's content in the WebView, the list hidden, the item read.
        assertEquals(LannorioRssReaderActivity.STATE_ITEM_VISIBLE, a.status);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(a.wv).getLastLoadDataWithBaseURL();
        // The page is loaded from data with "LANNORIO" as its base URL.
        assertEquals("LANNORIO", page.baseUrl);
        assertTrue(page.data.contains(fi.Title.toString()));
        assertEquals(View.VISIBLE, a.relativeLayoutWV.getVisibility());
        assertEquals(View.INVISIBLE, a.linearLayoutLV.getVisibility());
        // Read state is kept by the item's link.
        assertTrue(ReadItemManager.getInstance().isRead(fi.Link));

        // The FAB menu: text size +/-, load images, open in browser, share.
        a.findViewById(R.id.floatingActionButton).performClick();
        int zoom = a.wv.getSettings().getTextZoom();
        // One step up and one down must bring the zoom back to where it was.
        a.findViewById(R.id.fab_font_plus).performClick();
        assertTrue(a.wv.getSettings().getTextZoom() > zoom);
        a.findViewById(R.id.fab_font_minus).performClick();
        assertEquals(zoom, a.wv.getSettings().getTextZoom());
        // Images were off in the settings, so the WebView starts without them.
        assertFalse(a.wv.getSettings().getLoadsImagesAutomatically());
        a.findViewById(R.id.fab_load_images).performClick();
        assertTrue(a.wv.getSettings().getLoadsImagesAutomatically());
        // Each action below is preceded by its own click on the main button.
        a.findViewById(R.id.floatingActionButton).performClick();
        a.findViewById(R.id.fab_browser).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(fi.Link, browser.getDataString());
        a.findViewById(R.id.floatingActionButton).performClick();
        a.findViewById(R.id.fab_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share chooser wraps the send intent in EXTRA_INTENT; its text starts with the link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(fi.Link));

        // Links tapped in the article: a blocked host is not loaded, mail/store/video go to apps.
        WebViewClient client = shadowOf(a.wv).getWebViewClient();
        // true means the app handled the link: a blocked host is not loaded and starts no
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(a.wv, tap("http://news.blocked.example.com/a")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // false lets the WebView load an allowed page itself.
        assertFalse(client.shouldOverrideUrlLoading(a.wv, tap("http://localhost:8089/article/world/1")));
        assertTrue(client.shouldOverrideUrlLoading(a.wv, tap("mailto:desk@example.com?subject=Hi&cc=boss@example.com")));
        // The mailto query is split into recipient, subject and CC extras.
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertTrue(client.shouldOverrideUrlLoading(a.wv, tap("https://play.google.com/store/apps/details?id=x.y")));
        // A store web link is turned into a market URI that keeps the package id.
        assertEquals("market://details?id=x.y", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.wv, tap("https://m.youtube.com/watch?v=1")));
        // A video link is passed on to an app unchanged.
        assertEquals("https://m.youtube.com/watch?v=1", shadowOf(a).getNextStartedActivity().getDataString());

        // Back: the list again, the opened row greyed as read.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(800);
        assertEquals(LannorioRssReaderActivity.STATE_LIST_VISIBLE, a.status);
        assertEquals(View.VISIBLE, a.linearLayoutLV.getVisibility());
        list = AppDriver.currentList(a);
        // Row 0 was opened and row 1 was not, so their title colours differ.
        assertNotEquals(title(list, 1).getCurrentTextColor(), title(list, 0).getCurrentTextColor());
    }

    private static TextView title(RecyclerView list, int row) {
        return (TextView) list.getChildAt(row).findViewById(R.id.itemTitle);
    }

    /** A link the user taps in the page, as the WebView hands it to its client. */
    private static WebResourceRequest tap(final String url) {
        // Every request is for the main frame, from a user gesture, a GET and not a redirect; it
        // has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
