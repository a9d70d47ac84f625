package it.lannorio.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import it.lannorio.AppDriver;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/**
 * Ads on the stand-ins: the list banner with its unit waterfall and daily budget, the interstitial
 * after the configured articles, native ads in the rows, and the ad model from settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();

    @Before
    public void setUp() throws Exception {
        // No load is set to fail as a test begins, so a count left over from an earlier test
        // cannot push this test's first banner down the waterfall.
        MobileAds.failNextLoads(0);
    }

    @After
    public void tearDown() {
        // This is cleared again, so failures that this test's loads did not use up do not carry
        // into the next test run in the same JVM.
        MobileAds.failNextLoads(0);
    }

    @Test
    public void bannerAndNativeRowThroughTheApp() throws Exception {
        LannorioRssReaderActivity a = start(null, null);
        View banner = a.findViewById(R.id.admob_newsfeed_portrait);
        assertEquals(View.VISIBLE, a.findViewById(R.id.admob_newsfeed).getVisibility());
        assertTrue(AppDriver.texts(banner).contains("Ad"));
        assertTrue(bannerUnit(a).endsWith("-high"));
        // The native row (position 3 in the default ads config) shows the ad above its news item.
        RecyclerView list = AppDriver.currentList(a);
        View card = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.card_view_ads);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Ad", ((TextView) card.findViewById(R.id.ad_headline)).getText().toString());
        Button cta = card.findViewById(R.id.itemCallToAction);
        assertFalse(cta.getText().toString().isEmpty());
        // A tap on its call to action reports the ad's click.
        cta.performClick();
        assertEquals(1, events("sponsored_content", "clicked"));
        // Each format reports its revenue, the High unit first; the impression counts the budget.
        assertTrue(events("pn_ad_revenue", "ad_format=Banner", "-high") > 0);
        assertTrue(events("pn_ad_revenue", "ad_format=Native Advanced", "-high") > 0);
        // The first banner impression has taken one off the day's banner count, which leaves 99.
        assertEquals(99, prefs().getInt("curdayBanners", 0));
    }

    @Test
    public void bannerWaterfallAndDailyBudget() throws Exception {
        LannorioRssReaderActivity a = start(null, null);
        // High and Medium fail: the banner steps down to the base unit, 100 ms each.
        MobileAds.failNextLoads(2);
        a.mAdsImpl.reloadNewsAd(a.getResources().getConfiguration());
        // At 50 ms the High unit's view is still in place. Each failed unit hands over only after
        // 100 ms.
        advance(50);
        assertTrue(bannerUnit(a).endsWith("-high"));
        advance(100);
        assertTrue(bannerUnit(a).endsWith("-medium"));
        advance(100);
        // By 250 ms both failures are used up, so the view now carries the base unit, which ends
        // in neither suffix.
        assertFalse(bannerUnit(a).endsWith("-medium"));
        assertTrue(AppDriver.texts(a.findViewById(R.id.admob_newsfeed_portrait)).contains("Ad"));
        // The base unit failing retries itself after 2 s.
        MobileAds.failNextLoads(1);
        // A reload puts a new AdView in the container. Comparing instances shows whether the retry
        // has happened yet.
        AdView failed = banner(a);
        a.mAdsImpl.reloadNewsAd(a.getResources().getConfiguration());
        advance(1000);
        // At 1000 ms the 2 s retry has not fired, so the failed view is still shown.
        assertTrue(banner(a) == failed);
        advance(1100);
        assertTrue(banner(a) != failed && AppDriver.texts(banner(a)).contains("Ad"));
        // The last banner of the day's budget stays 45 s, then the banner is hidden.
        prefs().edit().putInt("curdayBanners", 1).commit();
        a.mAdsImpl.reloadNewsAd(a.getResources().getConfiguration());
        advance(1000);
        assertEquals(0, prefs().getInt("curdayBanners", -1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.admob_newsfeed_portrait).getVisibility());
        advance(45000);
        assertEquals(View.GONE, a.findViewById(R.id.admob_newsfeed_portrait).getVisibility());
    }

    @Test
    public void interstitialAfterConfiguredArticles() throws Exception {
        // Positions 4: the interstitial shows when the fifth article is closed, and only then.
        LannorioRssReaderActivity a = start(null,
                "{\"configName\":\"t\",\"banners\":100,\"interstitials\":3,\"interstitial\":[4],\"natives\":0,\"native\":[],\"taboolas\":0,\"taboola\":[]}");
        // At article 6 the count is still 1, so position 4 fires once and does not fire for every
        // later article.
        for (int i = 1; i <= 6; i++) {
            readArticle(a, i);
            assertEquals("after article " + i, i >= 5 ? 1 : 0, events("pn_ad_revenue", "ad_format=Interstitial"));
        }
        // The config allows 3 interstitials and one has been shown, which leaves 2 for the day.
        assertEquals(2, prefs().getInt("curdayInterstitials", 0));
        // A failed interstitial load falls back to the next unit after 100 ms.
        MobileAds.failNextLoads(1);
        ((it.lannorio.AdsAdMob) a.mAdsImpl).loadInterstitial(null);
        // At 50 ms the failed load has not handed over yet. By 200 ms the next unit has loaded.
        advance(50);
        assertFalse(a.mAdsImpl.isInterstitialReady());
        advance(150);
        assertTrue(a.mAdsImpl.isInterstitialReady());
    }

    @Test
    public void adModelSelectsTheAds() throws Exception {
        // "I" (full-screen ads): no banner, an interstitial on closing every article.
        LannorioRssReaderActivity a = start("I", null);
        assertEquals(View.GONE, a.findViewById(R.id.admob_newsfeed).getVisibility());
        readArticle(a, 1);
        readArticle(a, 2);
        assertEquals(2, events("pn_ad_revenue", "ad_format=Interstitial"));
        // "N" (ads in the list): the lists still show their news, with the native rows.
        LannorioRssReaderActivity n = start("N", null);
        // Tabs 1 and 2 are switched to without animation, and each waits for its own feed.
        for (int tab = 1; tab <= 2; tab++) {
            ((androidx.viewpager.widget.ViewPager) n.findViewById(R.id.viewflow)).setCurrentItem(tab, false);
            AppDriver.waitForFeeds(n, 10000);
            advance(500);
            assertTrue("tab " + tab, AppDriver.currentList(n).getAdapter().getItemCount() > 3);
        }
    }

    @Test
    public void rotationKeepsTheAdsThatSetupChose() throws Exception {
        // A remote ads config with no banners keeps them off when the device turns.
        LannorioRssReaderActivity a = start("B",
                "{\"configName\":\"t\",\"banners\":0,\"interstitials\":3,\"interstitial\":[4],\"natives\":0,\"native\":[],\"taboolas\":0,\"taboola\":[]}");
        assertEquals(View.GONE, a.findViewById(R.id.admob_newsfeed).getVisibility());
        rotate(a);
        assertEquals(View.GONE, a.findViewById(R.id.admob_newsfeed).getVisibility());
        // "N" (ads in the list), on a new day, shows the banner containers as banners do, also
        // in landscape.
        prefs().edit().remove("ADSDayOfYear").commit();
        // The default config replaces the stored one that had banners set to 0.
        LannorioRssReaderActivity n = start("N", a.getString(R.string.DefaultAdsConfig));
        assertEquals(View.VISIBLE, n.findViewById(R.id.admob_newsfeed).getVisibility());
        rotate(n);
        assertEquals(View.VISIBLE, n.findViewById(R.id.admob_newsfeed).getVisibility());
        assertTrue(AppDriver.texts(n.findViewById(R.id.admob_newsfeed_landscape)).contains("Ad"));
    }

    private LannorioRssReaderActivity start(String adModel, String adsConfig) throws Exception {
        SharedPreferences.Editor e = prefs().edit();
        if (adModel != null)
            e.putString("AdModel", adModel);
        if (adsConfig != null)
            e.putString("AdsConfig", adsConfig);
        e.commit();
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        advance(500);
        return a;
    }

    /** Opens an article of the list on screen by a tap, then closes it with the back key. */
    private void readArticle(LannorioRssReaderActivity a, int row) throws Exception {
        RecyclerView list = AppDriver.currentList(a);
        // The modulo keeps the index among the rows laid out on screen. With 6 children, row 6
        // taps child 0.
        list.getChildAt(row % list.getChildCount()).performClick();
        advance(300);
        // Back is sent as the key-up that the activity handles, not through onBackPressed.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(300);
    }

    /** Turns the device to landscape, as the system tells an activity that handles it itself. */
    private static void rotate(LannorioRssReaderActivity a) throws InterruptedException {
        // This is a copy, so the activity's current configuration is not changed before the
        // callback compares against it.
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        a.onConfigurationChanged(c);
        advance(500);
    }

    private static AdView banner(LannorioRssReaderActivity a) {
        // Child 0 of the portrait container is the AdView. Each reload replaces it.
        return (AdView) ((ViewGroup) a.findViewById(R.id.admob_newsfeed_portrait)).getChildAt(0);
    }

    private static String bannerUnit(LannorioRssReaderActivity a) {
        return banner(a).getAdUnitId();
    }

    /** Runs the main looper with its clock moving on, so delayed retries fire. */
    private static void advance(long millis) throws InterruptedException {
        // The clock moves in 50 ms steps, so 120 ms runs as 150. The 5 ms sleep gives background
        // threads time to post.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static int events(String... parts) {
        int n = 0;
        // This counts the analytics log lines that contain every part. With no parts it counts
        // every line, and lines add up over the whole test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            boolean all = true;
            for (String p : parts)
                all &= item.msg.contains(p);
            n += all ? 1 : 0;
        }
        return n;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
