/*
 * Robolectric tests for choosing a country: the choice forced at first start when the remote
 * config asks for a locale different from the phone's, changing the country later from settings,
 * keeping the global feeds on a phone whose country is not listed, and the order in which
 * LocaleDetect matches locales. Results move between the activities by hand through receiveResult,
 * and the tabs of the main screen show which feeds were put in place. The list helpers come from
 * AddFeedsTest.
 */
package it.lannorio.Country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static it.lannorio.Country.AddFeedsTest.click;
import static it.lannorio.Country.AddFeedsTest.row;
import static it.lannorio.Country.AddFeedsTest.settings;
import static it.lannorio.Country.AddFeedsTest.tapPref;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import it.lannorio.AppDriver;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;

/** The country choice, forced at the first start and from the settings, and the locale rules. */
@RunWith(RobolectricTestRunner.class)
public class CountryChoiceTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();


    @After
    public void tearDown() {
        // The remote config path is a JVM-wide system property, so it is cleared after each test
        // and later tests do not read the temporary file.
        System.clearProperty("remoteconfig.file");
    }

    /** The remote config expects it-it on an en-US phone: the choice is forced, then changed in settings. */
    @Test
    public void forcedFirstChoiceThenChangeFromSettings() throws Exception {
        // The remote config is written to a temporary JSON file, and its path is passed in the
        // remoteconfig.file system property.
        File rc = File.createTempFile("rconfig", ".json");
        rc.deleteOnExit();
        FileWriter w = new FileWriter(rc);
        w.write("{\"CorrectLocaleForCountry\":\"it-it\"}");
        w.close();
        System.setProperty("remoteconfig.file", rc.getPath());
        ActivityController<LannorioRssReaderActivity> c = AppDriver.launch().visible();
        AppDriver.waitForFeeds(c.get(), 20000);
        // The main activity's first start-for-result is the country choice, marked by a true
        // firstTime extra.
        ShadowActivity.IntentForResult toSelect = shadowOf(c.get()).getNextStartedActivityForResult();
        assertTrue(toSelect.intent.getBooleanExtra("firstTime", false));
        // The choice screen is built from that intent, so it sees the firstTime extra.
        CountrySelectActivity sel = Robolectric.buildActivity(CountrySelectActivity.class, toSelect.intent).setup().visible().get();
        ListView lv = (ListView) sel.findViewById(R.id.countryListView);
        assertTrue(row(lv, "Italia").isActivated()); // the expected locale stands out
        assertFalse(row(lv, "United States").isActivated());
        sel.onBackPressed();
        assertFalse(sel.isFinishing()); // a choice is required
        // Picking a country on the first start shows a notice, not a yes-or-no question.
        click(lv, "Italia");
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Feeds of Italia selected. You can change them later in the settings.", shadowOf(ok).getMessage().toString());
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        assertTrue(sel.isFinishing());
        // The choice screen's result code is handed back to the main activity by hand, with no
        // data intent.
        shadowOf(c.get()).receiveResult(toSelect.intent, shadowOf(sel).getResultCode(), null);
        AppDriver.idle(300);
        // The Italian feeds replace the US feeds that this en-US phone had at start.
        assertEquals("[Most recent, Cronaca, Economia]", AppDriver.tabs(c.get()).toString());
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult()); // asked once

        PrefsFragmentActivity prefs = settings(c.get());
        // "Change country" starts the same select activity, but this time without the forced
        // first-start flow.
        ShadowActivity.IntentForResult toChange = tapPref(prefs, "Change country");
        ActivityController<CountrySelectActivity> turned = Robolectric.buildActivity(CountrySelectActivity.class, toChange.intent).setup().visible();
        sel = turned.recreate().get(); // a rotation: still one country list
        assertEquals(1, sel.getSupportFragmentManager().getFragments().size());
        lv = (ListView) sel.findViewById(R.id.countryListView);
        click(lv, "United States");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Outside the first start, a choice asks for confirmation before the feeds are reset.
        assertEquals("Reset the feeds to those of United States?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(50);
        // Here the result intent is passed on to the settings screen along with the code, unlike
        // at first start.
        shadowOf(prefs).receiveResult(toChange.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        AppDriver.idle(100);
        // The settings screen reports the reset as text in its window.
        assertTrue(AppDriver.texts(prefs.getWindow().getDecorView()).contains("Feeds reset to United States"));
        prefs.onBackPressed();
        shadowOf(c.get()).receiveResult(prefs.getIntent(), shadowOf(prefs).getResultCode(), null);
        AppDriver.idle(300);
        // The main activity gets the settings result and reloads to the US feeds.
        assertEquals("[Most recent, US News, US Business]", AppDriver.tabs(c.get()).toString());
    }

    /** A phone of no listed country starts with the global feeds, and keeps them at the next start. */
    @Test
    @Config(qualifiers = "en-rGB")
    public void otherCountryKeepsTheGlobalFeeds() throws Exception {
        String first = null;
        // Two starts in the same test: the first start's tabs are kept in first, and the second
        // start must show the same tabs.
        for (int start = 0; start < 2; start++) {
            LannorioRssReaderActivity main = AppDriver.launch().visible().get();
            AppDriver.waitForFeeds(main, 20000);
            if (first == null)
                first = AppDriver.tabs(main).toString();
            assertEquals("[Most recent, US News, US Business]", first);
            assertEquals(first, AppDriver.tabs(main).toString());
        }
    }

    /** Last choice, then lang-country, country, language, and the first entry. */
    @Test
    public void localeDetectionOrder() {
        // detect changes the JVM default locale, so the default is saved here and put back in the
        // finally block.
        Locale saved = Locale.getDefault();
        try {
            // Each result reads matchValue, feedResName, rssFeedsPrefName and matchCode. The
            // stored choice "it-it" wins on an en-US phone with code 2; en-US with no stored
            // choice matches language and country with code 10; es-US matches by country with code
            // 2.
            assertEquals("it-it feedsInfo_it RSSFEEDS-it-it 2", detect("en", "US", "it-it"));
            assertEquals("en-us feedsInfo_us RSSFEEDS-en-us 10", detect("en", "US", null));
            assertEquals("en-us feedsInfo_us RSSFEEDS-en-us 2", detect("es", "US", ""));
            // With no country match, the language decides: it-CH gets the Italian entry, and en-GB
            // gets the plain "en" entry, both with code 1.
            assertEquals("it-it feedsInfo_it RSSFEEDS-it-it 1", detect("it", "CH", null));
            assertEquals("en feedsInfo RSSFEEDS-en 1", detect("en", "GB", null));
            // fr-FR with an unlisted stored choice falls back to the first entry; only its first
            // three parts are checked.
            assertTrue(detect("fr", "FR", "xx").startsWith("en feedsInfo RSSFEEDS-en ")); // the first entry
        } finally {
            Locale.setDefault(saved);
        }
    }

    private static String detect(String lang, String country, String last) {
        Locale.setDefault(new Locale(lang, country));
        // The locale set just before is what autoDetectLocale finds, along with the stored choice
        // passed as last.
        LocaleDetect.DetectedLocale d = LocaleDetect.autoDetectLocale(RuntimeEnvironment.getApplication(), last);
        return d.matchValue + " " + d.feedResName + " " + d.rssFeedsPrefName + " " + d.matchCode;
    }
}
