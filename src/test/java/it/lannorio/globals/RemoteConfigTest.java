/*
 * Robolectric tests that run the app against a local news server and check what remote config
 * values change: the ads rows, extra drawer topics, the expected country locale, Globals'
 * fallbacks and the update offer. Each test writes its remote values as JSON with remote(), and
 * the next fetchAndActivate picks them up, either at launch or when the test calls it. The version
 * the server reports comes from appver.txt, which write() puts in the feeds copy. setUp gives each
 * test its own server, and tearDown stops it and reloads Globals without the test's file.
 */
package it.lannorio.globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import it.lannorio.AppDriver;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.AppConfig;
import localserver.LocalNewsServer;

/** What the remote config values change in the app, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /**
     * A fresh folder for each test, removed after it; it holds the feeds copy and rc.json.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder the server serves from; files written here change the server's answers within a
     * test.
     */
    private File feeds;
    private LocalNewsServer server;

    @Before
    public void setUp() throws Exception {
        // the server's feeds folder, copied so that the test can write appver.txt
        feeds = tmp.newFolder("feeds");
        copy(new File("stubs/feeds"), feeds);
        // One server per test, stopped first thing in tearDown.
        server = LocalNewsServer.start(AppDriver.PORT, feeds);
    }

    @After
    public void tearDown() {
        server.stop();
        // back to the values an app with no remote config has, for the tests that follow
        System.clearProperty("remoteconfig.file");
        Application app = RuntimeEnvironment.getApplication();
        // The property is cleared before this fetch, so the test's file takes no part in it;
        // Globals then reads the values again, the ads config goes back to its default and the
        // server list is rebuilt.
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        Globals.getInstance().getVariablesFromRemoteConf(app);
        Globals.getInstance().setAdsConfig(app, Globals.getInstance().getDefaultAdsConfig(app));
        Globals.getInstance().initSERVERS_ARRAY(app);
    }

    @Test
    public void remoteValuesChangeAdsDrawerCountryAndOfferUpdate() throws Exception {
        // One native ad at row 1, no interstitials, one extra news topic for the history page, and
        // it-it as the expected locale.
        remote("{\"AdsConfig\":{\"configName\":\"rc\",\"banners\":5,\"interstitials\":0,\"interstitial\":[],"
                + "\"natives\":5,\"native\":[1]},"
                + "\"ExtraTopicsConfig\":{\"NewsTopics\":[{\"class\":\"it.lannorio.Adapters.HistoryPagerAdapter\","
                + "\"title\":\"navigation_history\",\"icon\":\"ic_baseline_history_24\"}]},"
                + "\"CorrectLocaleForCountry\":\"it-it\"}");
        // Written before launch, so the version check made at start already sees it.
        write("appver.txt", "324");
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        // Waits further so the start's remote config, ads and update steps can finish before the
        // checks.
        AppDriver.idle(1500);

        // the remote ads config puts the native ad in row 1 instead of the default rows 3 and 8
        RecyclerView list = AppDriver.currentList(a);
        // Row 1 is the ad, and its first text is "Ad".
        assertEquals("Ad", AppDriver.texts(list.getChildAt(1)).get(0));
        assertFalse(AppDriver.texts(list.getChildAt(3)).contains("Ad"));

        // the server answers a newer version: the update is offered and opens the store
        AlertDialog update = updateDialog();
        assertNotNull(update);
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);

        // the detected en-us differs from the expected it-it: the country choice is offered
        Intent country = null, store = null;
        // Drains every queued started activity, since the country choice and the store may come in
        // either order; each is picked by its kind and not by its place.
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CountrySelectActivity.class.getName()))
                country = i;
            if (Intent.ACTION_VIEW.equals(i.getAction()))
                store = i;
        }
        assertEquals("it-it", country.getStringExtra("expected_locale"));
        assertTrue(country.getBooleanExtra("firstTime", false));
        // The positive button opens the store page of this app's own package.
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());

        // the extra topic is in the drawer and opens its page
        NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
        // navigation_extra_0 is the id of the first extra topic; its title comes from the
        // "navigation_history" string.
        MenuItem extra = nav.getMenu().findItem(R.id.navigation_extra_0);
        assertEquals("History", extra.getTitle().toString());
        // Running the item's action opens the page, which shows a single tab.
        nav.getMenu().performIdentifierAction(R.id.navigation_extra_0, 0);
        AppDriver.idle(500);
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("History", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void globalsTakeRemoteValuesOrFallBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Globals g = Globals.getInstance();
        // The servers from resources are read first and kept, to compare against after the
        // unusable values.
        g.initSERVERS_ARRAY(app);
        String[] servers = g.getSERVERS_ARRAY();
        // empty or unusable values: servers kept, resource defaults, config not stored
        remote("{\"SERVERS_ARRAY\":[],\"PUSH_URL\":\"http://localhost:8089/p\","
                + "\"AdsConfig\":\"{broken\",\"MostRecentRCDefault\":\"maybe\",\"MRFeedsDefault\":\"\",\"ImagePosDefault\":\"\"}");
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        // Globals reads the activated values here; each assertion below checks one of them.
        g.getVariablesFromRemoteConf(app);
        // An empty list keeps the previous servers instead of emptying them.
        assertTrue(Arrays.equals(servers, g.getSERVERS_ARRAY()));
        assertEquals("http://localhost:8089/p", g.getPushUrl());
        // Text that is not JSON is rejected, so nothing is stored for the next start.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("AdsConfig", null));
        // "maybe" is neither yes nor no, so the resource default is used.
        assertEquals(app.getResources().getBoolean(R.bool.enableMRByDefault), g.mostRecentRCDefault);
        assertEquals(app.getString(R.string.MRFeedsDefault), g.MRFeedsDefault);
        // An empty remote image position stores the resource default under its own preference key.
        assertEquals(app.getString(R.string.defaultImagePosition),
                PreferenceManager.getDefaultSharedPreferences(app).getString("ImagePosDefaultFromRemoteConfig", null));

        // usable values replace them and the ads config is kept for the next start
        remote("{\"SERVERS_ARRAY\":[\"http://localhost:8089/a/\",\"http://localhost:8089/b/\"],"
                + "\"AdsConfig\":{\"configName\":\"x\",\"banners\":3},\"MostRecentRCDefault\":\"n\","
                + "\"MRFeedsDefault\":\"4\",\"ImagePosDefault\":\"T\"}");
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        g.getVariablesFromRemoteConf(app);
        // The second server of the remote list, so the whole list replaced the old one.
        assertEquals("http://localhost:8089/b/", g.getSERVERS_ARRAY()[1]);
        // "n" reads as false.
        assertEquals(Boolean.FALSE, g.mostRecentRCDefault);
        assertEquals("4", g.MRFeedsDefault);
        assertEquals("T", g.defaultImagePosition);
        // The ads config is stored as exactly the JSON text it came as.
        assertEquals("{\"configName\":\"x\",\"banners\":3}",
                PreferenceManager.getDefaultSharedPreferences(app).getString("AdsConfig", null));
        // a config with only banners: unlimited interstitials, no natives, NP values follow
        assertEquals("x", g.adsConfigName);
        assertEquals(3, g.adsConfigBannersNonPers);
        // With no interstitials key the count is -100.
        assertEquals(-100, g.adsConfigInterstitials);
        assertEquals(0, g.adsConfigNatives);
        assertTrue(g.adsConfigNativeAdsPositionNonPers.isEmpty());

        // separate non-personalised values; a config without a name is "undef"
        assertTrue(g.setAdsConfig(app, "{\"banners\":2,\"NPbanners\":0,\"natives\":2,\"native\":[4],\"NPnatives\":1,\"NPnative\":[6]}"));
        assertEquals("undef", g.adsConfigName);
        assertEquals(0, g.adsConfigBannersNonPers);
        assertEquals(Arrays.asList(4), g.adsConfigNativeAdsPosition);
        assertEquals(Arrays.asList(6), g.adsConfigNativeAdsPositionNonPers);
        // A JSON array and not an object is refused with false.
        assertFalse(g.setAdsConfig(app, "[1]"));
    }

    @Test
    public void extraTopicsAndUpdateCheckRules() throws Exception {
        LannorioRssReaderActivity a = AppDriver.launch().visible().get();
        // No wait for feeds: only the menu and the update dialog are checked.
        AppDriver.idle(1000);
        // unknown class, a class that is no page, a missing icon: skipped, ids not used up
        remote("{\"ExtraTopicsConfig\":{\"NewsTopics\":[" + topic("it.lannorio.Nothing", "navigation_history", "ic_baseline_history_24")
                + "," + topic("java.lang.String", "navigation_history", "ic_baseline_history_24")
                + "," + topic("it.lannorio.Adapters.StarredPagerAdapter", "navigation_starred", "no_icon")
                + "," + topic("it.lannorio.Adapters.StarredPagerAdapter", "navigation_starred", "ic_baseline_star_full_24")
                + "],\"NotNewsTopics\":[" + topic("it.lannorio.Adapters.HistoryPagerAdapter", "navigation_history", "ic_baseline_history_24") + "]}}");
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        // Applies the new values to the running activity, without a relaunch.
        a.onRemoteConfigCallback(0);
        Menu menu = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        // The skipped topics took no ids, so the first valid one gets extra_0 and the second
        // extra_1.
        assertEquals("Favourites", menu.findItem(R.id.navigation_extra_0).getTitle().toString());
        assertEquals("History", menu.findItem(R.id.navigation_extra_1).getTitle().toString());
        // A topic from NotNewsTopics goes into the commands group, not the news topics.
        assertEquals(R.id.nav_commands_group, menu.findItem(R.id.navigation_extra_1).getGroupId());
        // Only two extra ids are used.
        assertNull(menu.findItem(R.id.navigation_extra_2));

        // the same version at start: nothing offered; a newer one within two days is not asked for
        assertNull(updateDialog());
        write("appver.txt", "400");
        // A check right after the one made at start falls inside the two-day window, so the server
        // is not asked.
        new AppConfig(a).updateCheck();
        AppDriver.idle(1500);
        assertNull(updateDialog());
        // two days later it is asked for and offered
        a.getPreferences(Context.MODE_PRIVATE).edit().putLong("lastUpdateTime", System.currentTimeMillis() - 3L * 24 * 3600 * 1000).commit();
        new AppConfig(a).updateCheck();
        AppDriver.idle(1500);
        assertNotNull(updateDialog());
    }

    /**
     * Builds one topic as JSON; the values go in unescaped, so they must not hold quotes or
     * backslashes.
     */
    private static String topic(String cls, String title, String icon) {
        return "{\"class\":\"" + cls + "\",\"title\":\"" + title + "\",\"icon\":\"" + icon + "\"}";
    }

    private static AlertDialog updateDialog() {
        // Looks at every dialog shown so far and returns the first that is still showing with the
        // update title, or null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && "Update available".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    /** Writes the remote values and names their file; the next fetch activates them. */
    private void remote(String json) throws Exception {
        // The same path each time, so a later call replaces the values of an earlier one.
        File rc = new File(tmp.getRoot(), "rc.json");
        Files.write(rc.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remoteconfig.file", rc.getAbsolutePath());
    }

    private void write(String name, String text) throws IOException {
        // Replaces the whole file, or creates it.
        Files.write(new File(feeds, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(File from, File to) throws IOException {
        // from must be an existing folder; Files.copy fails on a file that exists already, so to
        // must start empty.
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdirs();
                copy(f, t);
            } else {
                Files.copy(f.toPath(), t.toPath());
            }
        }
    }
}
