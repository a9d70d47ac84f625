/*
 * Robolectric tests for the settings screen opened from the drawer. Preferences are changed
 * through the fragment's own change listener. Each change sets a bit in the screen's prefsChanged
 * field, and that field becomes the result code when back is pressed. The main activity is then
 * given those bits by hand and must act on each one on its own: reload preferences or feeds,
 * replace the font pump, reschedule notifications, or recreate itself with the new theme. The
 * request field is shared between openSettings and the tests, so openSettings must run before any
 * result is handed back.
 */
package it.lannorio.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPump;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import it.lannorio.AppDriver;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.models.FeedInfo;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

/**
 * Settings opened from the drawer: preferences changed through the settings screen, the result
 * bits it returns, and what the main screen does with them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppDriver.Server backend = new AppDriver.Server();
    /**
     * One main activity controller per test; after a recreate, get() returns the new instance.
     */
    private ActivityController<LannorioRssReaderActivity> main;
    /**
     * Set by openSettings, and used as the request intent whenever a result goes back to the main
     * activity.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // The WorkManager test set-up runs before launch, so any work the app schedules goes to
        // the test WorkManager that mainAppliesResultBits reads.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        main = AppDriver.launch().visible();
        assertTrue(AppDriver.waitForFeeds(main.get(), 20000));
    }

    @Test
    public void changeSettingsFromTheDrawer() throws Exception {
        // The default tabs on this phone's locale, with Most recent first.
        assertEquals("[Most recent, US News, US Business]", AppDriver.tabs(main.get()).toString());
        PrefsFragmentActivity s = openSettings();
        MyPreferenceFragment f = fragment(s);
        assertEquals("Always", f.findPreference("ImagesDownload").getSummary());
        assertTrue(((TwoStatePreference) f.findPreference("EnableMR")).isChecked());
        assertEquals("10", ((ListPreference) f.findPreference("MRFeeds")).getValue());
        assertEquals("R", ((ListPreference) f.findPreference("imgPosition")).getValue());
        set(f, "ImagesDownload", "N");
        set(f, "EnableMR", false);
        assertEquals("Never", f.findPreference("ImagesDownload").getSummary());
        // ImagesDownload brings PREFS_RELOAD, as the table in eachPreferenceReportsItsBit shows,
        // and turning EnableMR off brings FEEDS_RELOAD; the result code is the two bits joined
        // with a bitwise OR.
        int code = leave(s);
        assertEquals(Utils.RESULT_PREFERENCE_PREFS_RELOAD | Utils.RESULT_PREFERENCE_FEEDS_RELOAD, code);
        shadowOf(main.get()).receiveResult(request, code, null);
        AppDriver.idle(200);
        LannorioRssReaderActivity a = main.get();
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        // With EnableMR off, the Most recent tab is gone after the feeds reload.
        assertEquals("[US News, US Business]", AppDriver.tabs(a).toString());
        // After PREFS_RELOAD, the activity's imagesLoad field holds the new ImagesDownload value.
        assertEquals("N", a.imagesLoad);

        // the WebView made at start began the cache period; once WVCacheClean days are over, it clears
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(p.getLong("lastDBDeleteTime", 0) > 0);
        // Setting the period's start to 1 puts it near the epoch, so any positive number of
        // WVCacheClean days has passed by the next start.
        p.edit().putLong("lastDBDeleteTime", 1).commit();
        CookieManager.getInstance().setCookie("http://localhost/", "a=b");
        // A second launch runs the start-up check on a new main activity, and that check clears
        // the cookie set just before.
        AppDriver.launch();
        AppDriver.idle(400);
        assertNull(CookieManager.getInstance().getCookie("http://localhost/"));
    }

    /** Each preference reports its own bit; a later visit that changes nothing reports none. */
    @Test
    public void eachPreferenceReportsItsBit() throws Exception {
        // A visit that changes nothing returns result code 0.
        assertEquals(0, leave(openSettings()));
        PrefsFragmentActivity s = openSettings();
        MyPreferenceFragment f = fragment(s);
        // A fresh settings screen starts with no bits set.
        assertEquals(0, s.prefsChanged);
        // Each row holds a preference key, a value that differs from its default, and the single
        // bit that the change must set.
        Object[][] cases = {{"ImagesDownload", "W", Utils.RESULT_PREFERENCE_PREFS_RELOAD},
                {"AdModel", "N", Utils.RESULT_PREFERENCE_ADS_RELOAD}, {"appColorTheme", "D", Utils.RESULT_PREFERENCE_RECREATE_UI},
                {"fontText", "B", Utils.RESULT_PREFERENCE_FONTS_CHANGE}, {"NotificationSetting", "4", Utils.RESULT_PREFERENCE_NOTIFICATIONS},
                {"appTheme", "C", Utils.RESULT_PREFERENCE_FEEDS_RELOAD}};
        for (Object[] c : cases) {
            // The field is cleared before each case, so each assert sees only the bit of that one
            // change.
            s.prefsChanged = 0;
            set(f, (String) c[0], c[1]);
            // The key is used as the assert message, so a failure names the preference.
            assertEquals((String) c[0], c[2], s.prefsChanged);
        }
        // The result code is the value prefsChanged holds when back is pressed; after the loop
        // that is only the last case's bit, FEEDS_RELOAD.
        assertEquals(Utils.RESULT_PREFERENCE_FEEDS_RELOAD, leave(s));
    }

    /** The entries the screen builds from the resources, and what its action entries do. */
    @Test
    public void settingsEntriesAndActions() throws Exception {
        PrefsFragmentActivity s = openSettings();
        MyPreferenceFragment f = fragment(s);
        ListPreference ad = f.findPreference("AdModel");
        // The ad choice offers four values and defaults to "B".
        assertEquals("[B, I, BI, N]", Arrays.toString(ad.getEntryValues()));
        assertEquals("B", ad.getValue());
        // The privacy entry is absent in this set-up, and the version summary comes from the app's
        // build.
        assertNull(f.findPreference("PrivacySettings"));
        assertEquals("3.4.5", f.findPreference("AppVersion").getSummary());

        f.findPreference("AppWebsite").performClick();
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(s.getString(R.string.AppWebPage), web.getDataString());
        f.findPreference("ContactUS").performClick();
        // The contact entry starts a wrapper intent whose EXTRA_INTENT holds the mailto intent,
        // the way Intent.createChooser builds it.
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        f.findPreference("SettingsMaliciousAd").performClick();
        Intent report = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The report attaches its file through a content Uri with the app's provider authority.
        assertEquals("it.lannorio.androidnoticias.provider",
                ((android.net.Uri) report.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        CookieManager.getInstance().setCookie("http://localhost/", "a=b");
        // The field is cleared so that the cache clear's own bit can be checked alone.
        s.prefsChanged = 0;
        f.findPreference("ClearCacheNow").performClick();
        // Clearing the cache only runs after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(400);
        // A cache clear asks for a feeds reload, removes the cookie, and shows the done text in
        // the window.
        assertEquals(Utils.RESULT_PREFERENCE_FEEDS_RELOAD, s.prefsChanged);
        assertNull(CookieManager.getInstance().getCookie("http://localhost/"));
        assertTrue(AppDriver.texts(s.getWindow().getDecorView()).contains(s.getString(R.string.settings_clear_cache_dialog_done)));

        s.prefsChanged = 0;
        PreferenceCategory feeds = f.findPreference("pref_key_feeds_category_settings");
        // The feeds category has three entries, and the third one starts country selection for a
        // result.
        assertEquals(3, feeds.getPreferenceCount());
        feeds.getPreference(2).performClick();
        assertEquals(CountrySelectActivity.class.getName(),
                shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The feeds reload bit is set as soon as the entry is tapped, before any result comes
        // back.
        assertEquals(Utils.RESULT_PREFERENCE_FEEDS_RELOAD, s.prefsChanged);
    }

    /** The main screen applies each bit of the result on its own. */
    @Test
    public void mainAppliesResultBits() throws Exception {
        // Settings is opened only to record the request intent; the values are written straight to
        // the stored preferences below.
        openSettings();
        LannorioRssReaderActivity a = main.get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        p.edit().putString("EnabledFEEDS", "US News,US Business,Cronaca,Economia").putString("MRFeeds", "3")
                .putString("fontSize", "22").putString("wvFontSize", "18").putString("ImagesDownload", "W")
                .putString("fontText", "B").putString("NotificationSetting", "4").putString("appColorTheme", "D")
                .putString("appTheme", "C").putString("imgPosition", "L").commit();
        // The feed object at index 1 is kept so the test can check that a preferences reload does
        // not rebuild the feed list.
        FeedInfo before = a.state.feeds.get(1);
        shadowOf(a).receiveResult(request, Utils.RESULT_PREFERENCE_PREFS_RELOAD, null);
        assertEquals("W", a.imagesLoad);
        // PREFS_RELOAD reads imagesLoad again, but the same FeedInfo instance stays in place.
        assertSame(before, a.state.feeds.get(1));

        shadowOf(a).receiveResult(request, Utils.RESULT_PREFERENCE_FEEDS_RELOAD, null);
        assertTrue(AppDriver.waitForFeeds(a, 20000));
        AppDriver.idle(300);
        // FEEDS_RELOAD reads EnabledFEEDS again, so all four feeds come back as tabs after Most
        // recent.
        assertEquals("[Most recent, US News, US Business, Cronaca, Economia]", AppDriver.tabs(a).toString());
        // This counts the "f=" parameters in the Most recent URL. Three of them split it into four
        // parts, which matches MRFeeds "3".
        assertEquals(3, a.state.feeds.get(0).FeedURL.split("f=").length - 1);
        View row = AppDriver.currentList(a).getChildAt(0);
        assertNull(row.findViewById(R.id.starButtonEmpty)); // the condensed rows
        View image = row.findViewById(R.id.itemImage);
        // imgPosition "L" puts the image first among its parent's children.
        assertEquals(0, ((ViewGroup) image.getParent()).indexOfChild(image));
        TextView title = (TextView) row.findViewById(R.id.itemTitle);
        // fontSize 22 is read as sp and turned into pixels with the screen's metrics before it is
        // compared with the title's size.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, a.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
        // wvFontSize 18 becomes the WebView's default font size.
        assertEquals(18, a.wv.getSettings().getDefaultFontSize());

        ViewPump pump = ViewPump.get();
        shadowOf(a).receiveResult(request, Utils.RESULT_PREFERENCE_FONTS_CHANGE, null);
        // A fonts change installs a new ViewPump instance, not the one that was there before.
        assertNotSame(pump, ViewPump.get());

        shadowOf(a).receiveResult(request, Utils.RESULT_PREFERENCE_NOTIFICATIONS, null);
        AppDriver.idle(1500);
        // rescheduled every 4 hours: the periodic job, or the push server told the new interval
        long every = 0;
        for (WorkInfo w : WorkManager.getInstance(a).getWorkInfosByTag("NotificationJob").get())
            if (w.getState() == WorkInfo.State.ENQUEUED)
                every = w.getPeriodicityInfo().getRepeatIntervalMillis();
        // If the push setting was never stored, getInt returns the default of -2, so only a stored
        // 4 can satisfy the right-hand side.
        assertTrue(every == TimeUnit.HOURS.toMillis(4) || p.getInt("PUSH_not", -2) == 4);

        shadowOf(a).receiveResult(request, Utils.RESULT_PREFERENCE_RECREATE_UI, null);
        AppDriver.idle(200);
        // RECREATE_UI replaces the activity, so the controller now returns a different instance
        // that uses the dark theme's primary colour.
        LannorioRssReaderActivity b = main.get();
        assertNotSame(a, b);
        TypedValue primary = new TypedValue();
        b.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(b, R.color.darkColorPrimary), primary.data);
    }

    /** Opens settings through the drawer's item and builds the screen from the started intent. */
    private PrefsFragmentActivity openSettings() throws Exception {
        NavigationView nav = (NavigationView) main.get().findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The drawer starts settings with request code 5.
        assertEquals(5, started.requestCode);
        request = started.intent;
        // The screen is set up but not made visible, which is enough for the fragment and its
        // preferences.
        PrefsFragmentActivity s = Robolectric.buildActivity(PrefsFragmentActivity.class, request).setup().get();
        AppDriver.idle(50);
        return s;
    }

    private static MyPreferenceFragment fragment(PrefsFragmentActivity s) {
        return (MyPreferenceFragment) s.getSupportFragmentManager().findFragmentByTag("PrefFrag");
    }

    /** Changes a preference as its dialog or check box does: the change listener, then persist. */
    private static void set(MyPreferenceFragment f, String key, Object value) {
        // Works like a real dialog or check box: the change listener may refuse the value, and a
        // refused value is not stored.
        Preference p = f.findPreference(key);
        assertNotNull(key, p);
        if (p.callChangeListener(value)) {
            if (p instanceof ListPreference)
                ((ListPreference) p).setValue((String) value);
            else
                ((TwoStatePreference) p).setChecked((Boolean) value);
        }
    }

    /** Presses back on the settings screen and returns its result code. */
    private static int leave(PrefsFragmentActivity s) {
        // Back must finish the screen, and the code it sets as its result is returned.
        s.onBackPressed();
        assertTrue(s.isFinishing());
        return shadowOf(s).getResultCode();
    }
}
